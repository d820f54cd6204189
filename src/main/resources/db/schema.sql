-- RalriMex+ Desktop: local SQLite schema.
-- Run by SQLiteDataSourceProvider every time it opens the database file, so every statement is idempotent.
-- Conventions: local_id INTEGER PRIMARY KEY AUTOINCREMENT (ids are never reused); timestamps are ISO-8601 TEXT
-- (OffsetDateTime.toString()); booleans are INTEGER 0/1; *_server_id / server_id hold server ids (NULL until synced);
-- client_ref is the client-generated UUID, UNIQUE but nullable (rows that arrive from the server may have none).
-- No FOREIGN KEY constraints: the code deletes parents without their children (e.g. local-only rentals, products).

-- The registered device (one row). device_id and location_id are read with getObject(col, Long.class),
-- which throws on NULL, so both are NOT NULL.
CREATE TABLE IF NOT EXISTS device_local (
    device_id            INTEGER NOT NULL,
    fingerprint          TEXT,
    device_name          TEXT,
    location_id          INTEGER NOT NULL,
    registered_at        TEXT,
    location_name        TEXT,
    parent_location_name TEXT,
    last_sync_at         TEXT
);

-- Sync cursors, one row per SyncScope name (upserted with ON CONFLICT(scope)).
CREATE TABLE IF NOT EXISTS sync_state (
    scope        TEXT PRIMARY KEY NOT NULL,
    last_sync_at TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS customer_local (
    local_id      INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id     INTEGER,
    client_ref    TEXT UNIQUE,
    first_name    TEXT,
    last_name     TEXT,
    email         TEXT,
    phone         TEXT,
    status        TEXT DEFAULT 'ACTIVE',
    address_line  TEXT,
    city          TEXT,
    zip_code      TEXT,
    note          TEXT,
    updated_at    TEXT NOT NULL,
    version       INTEGER NOT NULL DEFAULT 0,
    dirty         INTEGER NOT NULL DEFAULT 0,
    deleted       INTEGER NOT NULL DEFAULT 0,
    sync_error    TEXT,
    conflict_type TEXT
);
CREATE INDEX IF NOT EXISTS idx_customer_local_server_id ON customer_local(server_id);

CREATE TABLE IF NOT EXISTS categories_local (
    local_id         INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id        INTEGER,
    client_ref       TEXT UNIQUE,
    name             TEXT NOT NULL,
    parent_server_id INTEGER,      -- server id of the parent category
    parent_local_id  INTEGER,      -- local id of the parent while it has no server id yet
    updated_at       TEXT NOT NULL,
    version          INTEGER NOT NULL DEFAULT 0,
    dirty            INTEGER NOT NULL DEFAULT 0,
    deleted          INTEGER NOT NULL DEFAULT 0,
    sync_error       TEXT,
    conflict_type    TEXT
);
CREATE INDEX IF NOT EXISTS idx_categories_local_server_id ON categories_local(server_id);
CREATE INDEX IF NOT EXISTS idx_categories_local_name ON categories_local(name);

CREATE TABLE IF NOT EXISTS products_local (
    local_id      INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id     INTEGER,
    client_ref    TEXT UNIQUE,
    name          TEXT,
    description   TEXT,
    category_id   INTEGER,         -- server id of the category
    category_name TEXT,            -- copy of the category name
    status        TEXT,
    serialized    INTEGER NOT NULL DEFAULT 0,
    barcode       TEXT,
    updated_at    TEXT NOT NULL,
    version       INTEGER NOT NULL DEFAULT 0,
    dirty         INTEGER NOT NULL DEFAULT 0,
    deleted       INTEGER NOT NULL DEFAULT 0,
    sync_error    TEXT,
    conflict_type TEXT
);
CREATE INDEX IF NOT EXISTS idx_products_local_server_id ON products_local(server_id);

CREATE TABLE IF NOT EXISTS product_unit_local (
    local_id          INTEGER PRIMARY KEY AUTOINCREMENT,
    product_local_id  INTEGER,     -- products_local.local_id
    server_id         INTEGER,
    product_server_id INTEGER,
    client_ref        TEXT UNIQUE,
    serial_no         TEXT,
    barcode           TEXT,
    status            TEXT,        -- ProductUnitStatus
    condition         TEXT,        -- ProductUnitCondition
    notes             TEXT,
    version           INTEGER NOT NULL DEFAULT 0,
    updated_at        TEXT,
    dirty             INTEGER NOT NULL DEFAULT 0,
    deleted           INTEGER NOT NULL DEFAULT 0,
    sync_error        TEXT,
    conflict_type     TEXT
);
CREATE INDEX IF NOT EXISTS idx_product_unit_local_product ON product_unit_local(product_local_id);
CREATE INDEX IF NOT EXISTS idx_product_unit_local_server_id ON product_unit_local(server_id);
CREATE INDEX IF NOT EXISTS idx_product_unit_local_serial_no ON product_unit_local(serial_no);

-- Inventory projection: one row per product and location.
CREATE TABLE IF NOT EXISTS product_inventory_local (
    local_id           INTEGER PRIMARY KEY AUTOINCREMENT,
    location_id        INTEGER NOT NULL,
    product_local_id   INTEGER,
    product_server_id  INTEGER,
    quantity_total     INTEGER NOT NULL DEFAULT 0,
    quantity_available INTEGER NOT NULL DEFAULT 0,
    updated_at         TEXT NOT NULL,
    version            INTEGER NOT NULL DEFAULT 0,
    dirty              INTEGER NOT NULL DEFAULT 0,
    deleted            INTEGER NOT NULL DEFAULT 0,
    client_ref         TEXT,
    sync_error         TEXT,
    conflict_type      TEXT,
    UNIQUE (product_local_id, location_id)
);
CREATE INDEX IF NOT EXISTS idx_product_inventory_local_server ON product_inventory_local(product_server_id, location_id);

-- Inventory ledger.
CREATE TABLE IF NOT EXISTS inventory_txn_local (
    local_id               INTEGER PRIMARY KEY AUTOINCREMENT,
    location_id            INTEGER NOT NULL,
    server_id              INTEGER,
    client_ref             TEXT,   -- NULL for server-origin txns
    product_local_id       INTEGER,
    product_server_id      INTEGER,
    product_unit_local_id  INTEGER,
    product_unit_server_id INTEGER,
    rental_local_id        INTEGER, -- rentals_local.local_id
    rental_server_id       INTEGER,
    delta                  INTEGER NOT NULL,
    reason                 TEXT,
    origin                 TEXT,   -- CLIENT_STRUCTURAL | CLIENT_PROJECTION | SERVER
    projection_ref         TEXT,
    created_by_server_id   INTEGER,
    created_at             TEXT NOT NULL,
    updated_at             TEXT,
    version                INTEGER NOT NULL DEFAULT 0,
    dirty                  INTEGER NOT NULL DEFAULT 0,
    deleted                INTEGER NOT NULL DEFAULT 0,
    sync_error             TEXT,
    conflict_type          TEXT
);
CREATE INDEX IF NOT EXISTS idx_inventory_txn_local_server_id ON inventory_txn_local(server_id);
CREATE INDEX IF NOT EXISTS idx_inventory_txn_local_client_ref ON inventory_txn_local(client_ref);
CREATE INDEX IF NOT EXISTS idx_inventory_txn_local_product ON inventory_txn_local(product_local_id);
CREATE INDEX IF NOT EXISTS idx_inventory_txn_local_unit ON inventory_txn_local(product_unit_local_id);
CREATE INDEX IF NOT EXISTS idx_inventory_txn_local_rental ON inventory_txn_local(rental_local_id);
CREATE INDEX IF NOT EXISTS idx_inventory_txn_local_projection ON inventory_txn_local(projection_ref);

CREATE TABLE IF NOT EXISTS rentals_local (
    local_id             INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id            INTEGER,
    client_ref           TEXT UNIQUE,
    customer_local_id    INTEGER,  -- customer_local.local_id
    created_by_server_id INTEGER NOT NULL,
    checkout_date        TEXT NOT NULL,
    due_date             TEXT NOT NULL,
    return_date          TEXT,
    status               TEXT,     -- DRAFT | ACTIVE | RETURNED | LOST | CANCELLED
    notes                TEXT,
    updated_at           TEXT NOT NULL,
    version              INTEGER NOT NULL DEFAULT 0,
    dirty                INTEGER NOT NULL DEFAULT 0,
    deleted              INTEGER NOT NULL DEFAULT 0,
    sync_error           TEXT,
    conflict_type        TEXT,
    pending_return_date  TEXT
);
CREATE INDEX IF NOT EXISTS idx_rentals_local_server_id ON rentals_local(server_id);

CREATE TABLE IF NOT EXISTS rental_line_local (
    local_id               INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id              INTEGER,
    rental_id              INTEGER, -- rentals_local.local_id
    product_local_id       INTEGER,
    product_server_id      INTEGER,
    product_unit_local_id  INTEGER,
    product_unit_server_id INTEGER,
    quantity               INTEGER NOT NULL DEFAULT 0,
    quantity_returned      INTEGER NOT NULL DEFAULT 0,
    status                 TEXT,    -- RentalLineStatus
    line_due_date          TEXT,
    returned_at            TEXT,
    updated_at             TEXT NOT NULL,
    version                INTEGER NOT NULL DEFAULT 0,
    dirty                  INTEGER NOT NULL DEFAULT 0,
    deleted                INTEGER NOT NULL DEFAULT 0,
    client_ref             TEXT UNIQUE,
    sync_error             TEXT,
    conflict_type          TEXT,
    pending_return_qty     INTEGER NOT NULL DEFAULT 0, -- read with getObject(col, Integer.class): never NULL
    pending_returned_at    TEXT
);
CREATE INDEX IF NOT EXISTS idx_rental_line_local_rental ON rental_line_local(rental_id);
CREATE INDEX IF NOT EXISTS idx_rental_line_local_server_id ON rental_line_local(server_id);

CREATE TABLE IF NOT EXISTS orders_local (
    local_id             INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id            INTEGER,
    client_ref           TEXT UNIQUE,
    customer_local_id    INTEGER,  -- customer_local.local_id
    created_by_server_id INTEGER,
    location_id          INTEGER,
    title                TEXT,
    external_reference   TEXT,
    expected_pickup_at   TEXT,
    status               TEXT,     -- DRAFT | OPEN | IN_PREPARATION | READY_FOR_PICKUP | CONVERTED | CANCELLED
    notes                TEXT,
    updated_at           TEXT NOT NULL,
    version              INTEGER NOT NULL DEFAULT 0,
    assigned_device_id   INTEGER,
    assigned_location_id INTEGER,
    dirty                INTEGER NOT NULL DEFAULT 0,
    deleted              INTEGER NOT NULL DEFAULT 0,
    sync_error           TEXT,
    conflict_type        TEXT
);
CREATE INDEX IF NOT EXISTS idx_orders_local_server_id ON orders_local(server_id);

CREATE TABLE IF NOT EXISTS order_line_local (
    local_id               INTEGER PRIMARY KEY AUTOINCREMENT,
    server_id              INTEGER,
    order_local_id         INTEGER, -- orders_local.local_id
    client_ref             TEXT UNIQUE,
    product_local_id       INTEGER,
    product_server_id      INTEGER,
    product_unit_local_id  INTEGER,
    product_unit_server_id INTEGER,
    required_quantity      INTEGER NOT NULL DEFAULT 0,
    prepared_quantity      INTEGER NOT NULL DEFAULT 0,
    status                 TEXT,    -- OrderLineStatus
    notes                  TEXT,
    updated_at             TEXT NOT NULL,
    version                INTEGER NOT NULL DEFAULT 0,
    dirty                  INTEGER NOT NULL DEFAULT 0,
    deleted                INTEGER NOT NULL DEFAULT 0,
    sync_error             TEXT,
    conflict_type          TEXT
);
CREATE INDEX IF NOT EXISTS idx_order_line_local_order ON order_line_local(order_local_id);
CREATE INDEX IF NOT EXISTS idx_order_line_local_server_id ON order_line_local(server_id);
