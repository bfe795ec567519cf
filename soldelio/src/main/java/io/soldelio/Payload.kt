/*
 * Room entity for the payloads table, storing one data string per row.
 */
package io.soldelio

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "payloads")
data class Payload(
        @ColumnInfo var data: String
) {
        /**
         * A value of 0 lets Room generate the key on insert.
         */
        @PrimaryKey(autoGenerate = true)
        var id : Long = 0
}
