ALTER TABLE syncd_tracks ADD COLUMN post_processed_count INTEGER DEFAULT 0
ALTER TABLE unsyncd_tracks ADD COLUMN app_mode TEXT
