ALTER TABLE unsyncd_tracks ADD COLUMN upload_error_count INTEGER NOT NULL DEFAULT 0
