/*
 * A Room database with only the payloads table, at version 1 and without an exported schema file.
 */
package io.soldelio.core.data.source.local

import androidx.room.Database
import androidx.room.RoomDatabase
import io.soldelio.Payload
import io.soldelio.PayloadDao

@Database(entities = [Payload::class], version = 1, exportSchema = false)
abstract class SoldelioDB : RoomDatabase() {
    abstract fun dataDao(): PayloadDao
}
