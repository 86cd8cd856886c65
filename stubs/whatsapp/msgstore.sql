-- Stand-in for WhatsApp's database msgstore.db: WhatsApp itself cannot be had. The tables hold
-- the columns that WhatsAppAutoReply and TaskerMessageAdapter read and write. Tests create the
-- database from this file where the app looks for it:
-- /data/data/<packageWhatsapp setting>/databases/msgstore.db
CREATE TABLE messages (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    key_remote_jid TEXT NOT NULL,
    key_from_me INTEGER,
    key_id TEXT,
    status INTEGER,
    needs_push INTEGER,
    data TEXT,
    timestamp INTEGER,
    media_url TEXT,
    media_mime_type TEXT,
    media_wa_type TEXT,
    media_size INTEGER,
    media_name TEXT,
    latitude REAL,
    longitude REAL,
    thumb_image TEXT,
    remote_resource TEXT,
    received_timestamp INTEGER,
    send_timestamp INTEGER,
    receipt_server_timestamp INTEGER,
    receipt_device_timestamp INTEGER,
    raw_data BLOB,
    media_hash TEXT,
    recipient_count INTEGER,
    media_duration INTEGER,
    origin INTEGER,
    participant_hash TEXT,
    media_caption TEXT
);
CREATE TABLE chat_list (
    key_remote_jid TEXT UNIQUE,
    message_table_id INTEGER,
    last_read_message_table_id INTEGER
);
