-- Sample data and state of the replacement server (coordinates in degrees, prices in cents).
CREATE TABLE country (id INTEGER PRIMARY KEY, code TEXT, name TEXT);
INSERT INTO country VALUES (1, 'gb', 'United Kingdom'), (2, 'es', 'Spain');

CREATE TABLE city (id INTEGER PRIMARY KEY, country_id INTEGER, code TEXT, name TEXT, price INTEGER, description TEXT, min_lat REAL, max_lat REAL, min_lon REAL, max_lon REAL);
INSERT INTO city VALUES
 (1, 1, 'london', 'London', 0, 'Royal sights and green parks along the Thames.', 51.48, 51.54, -0.20, -0.05),
 (2, 2, 'madrid', 'Madrid', 499, 'Palaces, squares and the Retiro park.', 40.38, 40.46, -3.75, -3.65),
 (3, 2, 'barcelona', 'Barcelona', 299, 'Modernist houses between the hills and the sea.', 41.35, 41.42, 2.12, 2.22);

-- A district with its own old pack, now part of its parent city.
CREATE TABLE sub_city (id INTEGER PRIMARY KEY, code TEXT, name TEXT, country_id INTEGER, parent_code TEXT);
INSERT INTO sub_city VALUES (11, 'westminster', 'Westminster', 1, 'london');

-- Image sizes are part of the file names.
CREATE TABLE banner (id INTEGER PRIMARY KEY, city TEXT, file TEXT, priority INTEGER, link TEXT);
INSERT INTO banner VALUES
 (1, 'gb-london', 'sponsor-london-200x60.png', 0, 'http://www.cycling-club.example/'),
 (2, 'gb-london', 'loading-london-320x80.png', 2, NULL),
 (3, 'es-madrid', 'sponsor-madrid-200x60.png', 1, 'http://www.bike-rental.example/');

-- type: 0 touristic, 1 searchable.
CREATE TABLE category (city TEXT, id INTEGER, name TEXT, ordering INTEGER, type INTEGER);
INSERT INTO category VALUES
 ('gb-london', 1, 'Sights', 1, 0), ('gb-london', 2, 'Parks', 2, 0), ('gb-london', 3, 'Bike shops', 3, 1),
 ('es-madrid', 1, 'Sights', 1, 0), ('es-madrid', 2, 'Parks', 2, 0),
 ('es-barcelona', 1, 'Sights', 1, 0), ('es-barcelona', 2, 'Parks', 2, 0);

CREATE TABLE poi (city TEXT, id INTEGER, category_id INTEGER, name TEXT, short_desc TEXT, "desc" TEXT, lat REAL, lon REAL, wiki_link TEXT, website_url TEXT, phone TEXT);
INSERT INTO poi VALUES
 ('gb-london', 1, 1, 'Big Ben', 'Clock tower', '<p>The clock tower of the Palace of Westminster.</p>', 51.5007, -0.1246, 'http://en.wikipedia.org/wiki/Big_Ben', NULL, NULL),
 ('gb-london', 2, 1, 'Tower Bridge', 'Bascule bridge', '<p>A bridge over the Thames with two towers.</p>', 51.5055, -0.0754, 'http://en.wikipedia.org/wiki/Tower_Bridge', NULL, NULL),
 ('gb-london', 3, 1, 'St Paul''s Cathedral', 'Cathedral', '<p>A cathedral with a great dome.</p>', 51.5138, -0.0984, 'http://en.wikipedia.org/wiki/St_Paul%27s_Cathedral', NULL, NULL),
 ('gb-london', 4, 2, 'Hyde Park', 'Royal park', '<p>A large park with a lake.</p>', 51.5073, -0.1657, 'http://en.wikipedia.org/wiki/Hyde_Park,_London', NULL, NULL),
 ('gb-london', 5, 2, 'Regent''s Park', 'Royal park', '<p>A park with gardens and a lake.</p>', 51.5313, -0.1570, NULL, NULL, NULL),
 ('gb-london', 6, 3, 'Soho Cycle Repair', 'Bike shop', '<p>Repairs and spare parts.</p>', 51.5136, -0.1340, NULL, 'http://www.soho-cycles.example/', '+44 20 7946 0000'),
 ('es-madrid', 1, 1, 'Royal Palace', 'Palace', '<p>The official residence of the royal family.</p>', 40.4180, -3.7143, 'http://en.wikipedia.org/wiki/Royal_Palace_of_Madrid', NULL, NULL),
 ('es-madrid', 2, 1, 'Plaza Mayor', 'Square', '<p>A square surrounded by arcades.</p>', 40.4155, -3.7074, NULL, NULL, NULL),
 ('es-madrid', 3, 1, 'Prado Museum', 'Museum', '<p>A museum of paintings.</p>', 40.4138, -3.6921, NULL, 'http://www.museum.example/', '+34 91 000 0000'),
 ('es-madrid', 4, 2, 'Retiro Park', 'Park', '<p>A park with a pond and a glass palace.</p>', 40.4153, -3.6845, NULL, NULL, NULL),
 ('es-barcelona', 1, 1, 'Sagrada Família', 'Basilica', '<p>A basilica still being built.</p>', 41.4036, 2.1744, NULL, NULL, NULL),
 ('es-barcelona', 2, 1, 'Casa Batlló', 'House', '<p>A house with a scaled roof.</p>', 41.3916, 2.1649, NULL, NULL, NULL),
 ('es-barcelona', 3, 2, 'Park Güell', 'Park', '<p>A park on a hill with mosaics.</p>', 41.4145, 2.1527, NULL, NULL, NULL);

-- Tours are circular; their POIs in order of seq.
CREATE TABLE tour (city TEXT, id INTEGER, name TEXT, description TEXT, climb REAL, descent REAL);
INSERT INTO tour VALUES
 ('gb-london', 1, 'Royal London', '<p>From Big Ben to Tower Bridge and back.</p>', 35, 35),
 ('gb-london', 2, 'Parks of London', '<p>Hyde Park and Regent''s Park.</p>', 20, 20),
 ('es-madrid', 1, 'Madrid classics', '<p>Palace, square, museum and park.</p>', 40, 40);
CREATE TABLE tour_poi (city TEXT, tour_id INTEGER, seq INTEGER, poi_id INTEGER);
INSERT INTO tour_poi VALUES
 ('gb-london', 1, 1, 1), ('gb-london', 1, 2, 3), ('gb-london', 1, 3, 2),
 ('gb-london', 2, 1, 4), ('gb-london', 2, 2, 5),
 ('es-madrid', 1, 1, 1), ('es-madrid', 1, 2, 2), ('es-madrid', 1, 3, 3), ('es-madrid', 1, 4, 4);

CREATE TABLE street (city TEXT, id INTEGER, name TEXT, lat REAL, lon REAL);
INSERT INTO street VALUES
 ('gb-london', 1, 'Whitehall', 51.5045, -0.1265), ('gb-london', 2, 'Strand', 51.5105, -0.1200),
 ('gb-london', 3, 'Oxford Street', 51.5152, -0.1419), ('gb-london', 4, 'Baker Street', 51.5226, -0.1571),
 ('gb-london', 5, 'Fleet Street', 51.5141, -0.1077), ('gb-london', 6, 'Piccadilly', 51.5074, -0.1416),
 ('es-madrid', 1, 'Gran Vía', 40.4200, -3.7025), ('es-madrid', 2, 'Calle de Alcalá', 40.4190, -3.6950),
 ('es-madrid', 3, 'Paseo del Prado', 40.4130, -3.6920), ('es-madrid', 4, 'Calle Mayor', 40.4160, -3.7100),
 ('es-barcelona', 1, 'La Rambla', 41.3809, 2.1734), ('es-barcelona', 2, 'Passeig de Gràcia', 41.3925, 2.1650),
 ('es-barcelona', 3, 'Avinguda Diagonal', 41.3950, 2.1500);

-- State. Owners are 'user:<name>' or 'uuid:<installation id>'.
CREATE TABLE user (username TEXT PRIMARY KEY, password TEXT, email TEXT, city TEXT, resets INTEGER DEFAULT 0);
INSERT INTO user (username, password, email) VALUES ('rider', 'pedal123', 'rider@example.org');

CREATE TABLE voucher (code TEXT PRIMARY KEY, city TEXT, banner TEXT, link TEXT, used_by TEXT, used_city TEXT);
INSERT INTO voucher VALUES
 ('MADRIDRIDEQ', 'es-madrid', 'voucher-madrid-200x60.png', 'http://www.bike-rental.example/voucher', NULL, NULL),
 ('MADRIDTOURU', 'es-madrid', NULL, NULL, NULL, NULL),
 ('BARCELONASH', 'es-barcelona', NULL, NULL, NULL, NULL),
 ('USEDTICKETC', 'es-madrid', NULL, NULL, 'uuid:another-device', 'es-madrid');

CREATE TABLE package (owner TEXT, type TEXT, id TEXT, version INTEGER, state TEXT, installed INTEGER, justification TEXT, delayed INTEGER, voucher TEXT, PRIMARY KEY (owner, type, id));

CREATE TABLE track (id INTEGER PRIMARY KEY, device TEXT, user TEXT, start_time INTEGER, end_time INTEGER, timezone_offset INTEGER, distance INTEGER, duration INTEGER, average_speed REAL, cccode TEXT, points TEXT, postprocessed INTEGER DEFAULT 0, postproc_cnt INTEGER DEFAULT 0);

CREATE TABLE file (name TEXT PRIMARY KEY, size INTEGER, md5 TEXT);
