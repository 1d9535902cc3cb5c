ALTER TABLE unsyncd_track_points ADD COLUMN src INTEGER NOT NULL DEFAULT 0
ALTER TABLE unsyncd_track_points ADD COLUMN gps_speed REAL
ALTER TABLE unsyncd_track_points ADD COLUMN gps_bearing REAL
ALTER TABLE unsyncd_track_points ADD COLUMN gps_time_delta INTEGER
