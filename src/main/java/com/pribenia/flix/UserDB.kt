/*
 * Keeps one user's saved login and profile in a SQLite table that never holds more than one row,
 * reached through the single instance from getInstance. The schemaReady flag is shared by the
 * open-helper callbacks: onCreate sets it, while onUpgrade and onOpen route through ensureSchema,
 * which creates the table and adds any missing columns before marking it ready. salvar replaces
 * the row inside a transaction. The read, update and clear methods turn any failure into a default
 * result instead of throwing.
 */
package com.pribenia.flix

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.atomic.AtomicBoolean

class UserDB private constructor(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DB_NAME,
    null,
    DB_VERSION
) {

    /**
     * True once the user table is known to have every column in REQUIRED_COLUMNS; while it is
     * false, the next onOpen checks the schema again.
     */
    private val schemaReady = AtomicBoolean(false)

    init {
        runCatching {
            // If enabling write-ahead logging fails, the database keeps its default journaling and
            // the instance is still built.
            setWriteAheadLoggingEnabled(true)
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        createTable(db)
        schemaReady.set(true)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Cleared so ensureSchema does not return early and an older table gains its missing
        // columns.
        schemaReady.set(false)
        ensureSchema(db)
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // onOpen runs after onCreate or onUpgrade, so the check is skipped when either has already
        // set the flag.
        if (schemaReady.get().not()) {
            ensureSchema(db)
        }
    }

    private fun createTable(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS user (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                mac TEXT DEFAULT '',
                dns TEXT DEFAULT '',
                username TEXT DEFAULT '',
                password TEXT DEFAULT '',
                vencimento TEXT DEFAULT '',
                nome_cliente TEXT DEFAULT '',
                whatsapp TEXT DEFAULT ''
            )
            """.trimIndent()
        )
    }

    @Synchronized
    private fun ensureSchema(db: SQLiteDatabase) {
        // @Synchronized plus this early return means only the first caller issues the ALTER
        // statements.
        if (schemaReady.get()) return

        // Any SQL error is swallowed and schemaReady stays false, so the next open retries.
        runCatching {
            createTable(db)

            val existingColumns = mutableSetOf<String>()
            db.rawQuery("PRAGMA table_info(user)", null).use { cursor ->
                val nameIndex = cursor.getColumnIndex("name")
                while (cursor.moveToNext()) {
                    if (nameIndex >= 0) {
                        cursor.getString(nameIndex)?.let(existingColumns::add)
                    }
                }
            }

            // Add any required column missing from an older table layout
            REQUIRED_COLUMNS.forEach { (column, definition) ->
                if (column !in existingColumns) {
                    // For example, a table without whatsapp gets "ALTER TABLE user ADD COLUMN
                    // whatsapp TEXT DEFAULT ''", and its existing rows then read ''.
                    db.execSQL("ALTER TABLE user ADD COLUMN $column $definition")
                }
            }

            schemaReady.set(true)
        }
    }

    fun salvar(
        mac: String,
        dns: String,
        username: String,
        password: String,
        vencimento: String,
        nome: String,
        whatsapp: String
    ) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Deleting and inserting in one transaction keeps the single-row rule; if the insert
            // throws, the transaction ends unsuccessful, the delete rolls back and the previous
            // row survives.
            db.execSQL("DELETE FROM user")
            db.execSQL(
                """
                INSERT INTO user
                (mac, dns, username, password, vencimento, nome_cliente, whatsapp)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """.trimIndent(),
                arrayOf(
                    mac,
                    dns,
                    username,
                    password,
                    vencimento,
                    nome,
                    whatsapp
                )
            )
            db.setTransactionSuccessful()
        } finally {
            // Only an error from endTransaction is ignored, so an error from the insert still
            // reaches the caller.
            runCatching { db.endTransaction() }
        }
    }

    fun get(): Map<String, String>? {
        return runCatching {
            // A failure gives null, the same result as an empty table.
            readableDatabase.rawQuery(
                "SELECT mac, dns, username, password, vencimento, nome_cliente, whatsapp FROM user LIMIT 1",
                null
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    // The keys are the column names, so the profile name is under "nome_cliente".
                    hashMapOf(
                        "mac" to cursor.text("mac"),
                        "dns" to cursor.text("dns"),
                        "username" to cursor.text("username"),
                        "password" to cursor.text("password"),
                        "vencimento" to cursor.text("vencimento"),
                        "nome_cliente" to cursor.text("nome_cliente"),
                        "whatsapp" to cursor.text("whatsapp")
                    )
                } else {
                    null
                }
            }
        }.getOrNull()
    }

    fun temUsuario(): Boolean {
        return runCatching {
            // moveToFirst is true only when a row exists, and errors give false.
            readableDatabase.rawQuery("SELECT 1 FROM user LIMIT 1", null).use { cursor ->
                cursor.moveToFirst()
            }
        }.getOrDefault(false)
    }

    fun atualizarPerfil(nome: String, whatsapp: String) {
        runCatching {
            // With no WHERE clause this updates the single stored row, and it changes nothing when
            // the table is empty.
            writableDatabase.execSQL(
                "UPDATE user SET nome_cliente = ?, whatsapp = ?",
                arrayOf(nome, whatsapp)
            )
        }
    }

    fun limpar() {
        runCatching {
            writableDatabase.execSQL("DELETE FROM user")
        }
    }

    private fun Cursor.text(column: String): String {
        val index = getColumnIndex(column)
        // A missing or NULL column yields "", so the map never holds null values.
        if (index < 0 || isNull(index)) {
            return ""
        }
        return runCatching { getString(index).orEmpty() }.getOrDefault("")
    }

    companion object {
        private const val DB_NAME = "user.db"
        private const val DB_VERSION = 2

        @Volatile
        private var instance: UserDB? = null

        fun getInstance(context: Context): UserDB {
            // The @Volatile read skips the lock after creation, and the second check inside the
            // lock stops two threads from each building an instance.
            return instance ?: synchronized(this) {
                instance ?: UserDB(context.applicationContext).also { instance = it }
            }
        }

        /**
         * A linked map keeps this order for the ALTER statements, and its entries match the
         * columns in createTable.
         */
        private val REQUIRED_COLUMNS = linkedMapOf(
            "mac" to "TEXT DEFAULT ''",
            "dns" to "TEXT DEFAULT ''",
            "username" to "TEXT DEFAULT ''",
            "password" to "TEXT DEFAULT ''",
            "vencimento" to "TEXT DEFAULT ''",
            "nome_cliente" to "TEXT DEFAULT ''",
            "whatsapp" to "TEXT DEFAULT ''"
        )
    }
}
