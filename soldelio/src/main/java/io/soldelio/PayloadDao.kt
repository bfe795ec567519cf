/*
 * Gives Room access to the payloads table. Rows come back in id order, and delete removes rows by
 * primary key, so rows inserted later are left in place.
 */
package io.soldelio

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PayloadDao {
    @Insert
    fun insert(payload: Payload)

    @Query("SELECT * FROM payloads ORDER BY id")
    fun getAll(): List<Payload>

    @Query("SELECT COUNT(*) FROM payloads")
    fun count(): Int

    @Delete
    fun delete(payloads: List<Payload>)

    @Query("DELETE FROM payloads")
    fun deleteAll()
}
