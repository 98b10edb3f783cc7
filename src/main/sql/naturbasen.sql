-- Bundled database naturbasen.sqlite, built with: sqlite3 naturbasen.sqlite < naturbasen.sql
-- Tables and columns as helper/DatabaseHelper.java reads and writes them. Species (arter) and observation
-- locations (lokaliteter) start empty: the first data update fills them from the server.
-- The observation tables (myObservations, untaggedObservations) are created by the app itself.
-- areas: AreaType 1 nationalpark, 2 EF-fuglebeskyttelse, 3 EF-habitat, 4 fredet, 5 reservat, 6 atlas (10 km kvadrat);
-- Outlines are coarse; site numbers and years are illustrative.
-- polygons is a JSON list of {innerBoundaries, outerBoundary ("lon,lat,0 ..."), bounds}; AreaStyle is JSON.
PRAGMA user_version = 16;
BEGIN TRANSACTION;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

CREATE TABLE properties (key TEXT, value TEXT);

CREATE TABLE arter (
  _id INTEGER PRIMARY KEY,
  BeskrivelsesId INTEGER,
  Navn TEXT,
  LatinskNavn TEXT,
  AldersklasseID INTEGER,
  KoenklasseID INTEGER,
  AktivitetsklasseID INTEGER,
  Kendetegn TEXT,
  Variation TEXT,
  Forveksling TEXT,
  Biologi TEXT,
  Levested TEXT,
  HvornaarSesDen TEXT,
  Udbredelse TEXT,
  AtlasId INTEGER,
  GroupName TEXT
);

CREATE TABLE lokaliteter (
  _id INTEGER PRIMARY KEY,
  Navn TEXT,
  Latitude REAL,
  Longitude REAL
);

CREATE TABLE areas (
  _id INTEGER PRIMARY KEY,
  Title TEXT,
  AreaType INTEGER,
  Description TEXT,
  polygons TEXT,
  AreaStyle TEXT,
  min_lon REAL,
  max_lon REAL,
  min_lat REAL,
  max_lat REAL
);
CREATE INDEX min_lon_index ON areas (min_lon);
CREATE INDEX max_lon_index ON areas (max_lon);
CREATE INDEX min_lat_index ON areas (min_lat);
CREATE INDEX max_lat_index ON areas (max_lat);

-- Nationalpark Mols Bjerge; the hole is the village enclave of Agri
INSERT INTO areas VALUES (1, 'Nationalpark Mols Bjerge', 1,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Nationalpark Mols Bjerge</title></head><body style="margin:0px"><table border="1"><tr><td>navn</td><td>Mols Bjerge</td></tr><tr><td>Oprettet</td><td>2009</td></tr></table></body></html>',
 '[{"innerBoundaries":["10.51,56.239,0 10.53,56.239,0 10.53,56.251,0 10.51,56.251,0 10.51,56.239,0"],"outerBoundary":"10.45,56.29,0 10.53,56.295,0 10.6,56.27,0 10.64,56.23,0 10.625,56.18,0 10.6,56.12,0 10.545,56.085,0 10.47,56.105,0 10.46,56.16,0 10.47,56.2,0 10.44,56.25,0 10.45,56.29,0","bounds":{"north":56.295,"south":56.085,"east":10.64,"west":10.44}}]',
 '{"id":"nationalpark","labelColor":"#ff000000","labelScale":"1","lineColor":"#ff2e7d32","lineWidth":"2","polyColor":"#552e7d32","polyOutline":"1"}',
 10.44, 10.64, 56.085, 56.295);
INSERT INTO areas VALUES (2, 'Nationalpark Thy', 1,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Nationalpark Thy</title></head><body style="margin:0px"><table border="1"><tr><td>navn</td><td>Thy</td></tr><tr><td>Oprettet</td><td>2008</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"8.56,57.105,0 8.76,57.1,0 8.78,57.04,0 8.5,56.95,0 8.39,56.85,0 8.3,56.74,0 8.22,56.735,0 8.245,56.82,0 8.355,56.95,0 8.465,57.04,0 8.52,57.08,0 8.56,57.105,0","bounds":{"north":57.105,"south":56.735,"east":8.78,"west":8.22}}]',
 '{"id":"nationalpark","labelColor":"#ff000000","labelScale":"1","lineColor":"#ff2e7d32","lineWidth":"2","polyColor":"#552e7d32","polyOutline":"1"}',
 8.22, 8.78, 56.735, 57.105);
INSERT INTO areas VALUES (3, 'Vejlerne og Løgstør Bredning', 2,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Vejlerne og Løgstør Bredning</title></head><body style="margin:0px"><table border="1"><tr><td>Objektnavn</td><td>Vejlerne og Løgstør Bredning</td></tr><tr><td>Site_nr</td><td>F15</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"8.86,57.08,0 9.0,57.085,0 9.12,57.075,0 9.2,57.055,0 9.19,57.02,0 9.06,57.01,0 8.9,57.025,0 8.86,57.08,0","bounds":{"north":57.085,"south":57.01,"east":9.2,"west":8.86}}]',
 '{"id":"ef_fugle","labelColor":"#ff000000","labelScale":"1","lineColor":"#ff1565c0","lineWidth":"2","polyColor":"#551565c0","polyOutline":"1"}',
 8.86, 9.2, 57.01, 57.085);
INSERT INTO areas VALUES (4, 'Hanstholmreservatet', 2,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Hanstholmreservatet</title></head><body style="margin:0px"><table border="1"><tr><td>Objektnavn</td><td>Hanstholmreservatet</td></tr><tr><td>Site_nr</td><td>F19</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"8.57,57.098,0 8.74,57.098,0 8.76,57.06,0 8.7,57.035,0 8.58,57.04,0 8.57,57.098,0","bounds":{"north":57.098,"south":57.035,"east":8.76,"west":8.57}}]',
 '{"id":"ef_fugle","labelColor":"#ff000000","labelScale":"1","lineColor":"#ff1565c0","lineWidth":"2","polyColor":"#551565c0","polyOutline":"1"}',
 8.57, 8.76, 57.035, 57.098);
INSERT INTO areas VALUES (5, 'Ringkøbing Fjord', 2,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Ringkøbing Fjord</title></head><body style="margin:0px"><table border="1"><tr><td>Objektnavn</td><td>Ringkøbing Fjord</td></tr><tr><td>Site_nr</td><td>F43</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"8.23,56.1,0 8.33,56.08,0 8.33,55.99,0 8.32,55.9,0 8.26,55.85,0 8.18,55.86,0 8.15,55.96,0 8.17,56.05,0 8.23,56.1,0","bounds":{"north":56.1,"south":55.85,"east":8.33,"west":8.15}}]',
 '{"id":"ef_fugle","labelColor":"#ff000000","labelScale":"1","lineColor":"#ff1565c0","lineWidth":"2","polyColor":"#551565c0","polyOutline":"1"}',
 8.15, 8.33, 55.85, 56.1);
INSERT INTO areas VALUES (6, 'Skagens Gren og Skagerrak', 3,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Skagens Gren og Skagerrak</title></head><body style="margin:0px"><table border="1"><tr><td>Objektnavn</td><td>Skagens Gren og Skagerrak</td></tr><tr><td>Site_nr</td><td>H1</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"10.6,57.725,0 10.56,57.729,0 10.6,57.76,0 10.68,57.765,0 10.69,57.73,0 10.64,57.715,0 10.6,57.725,0","bounds":{"north":57.765,"south":57.715,"east":10.69,"west":10.56}}]',
 '{"id":"ef_habitat","labelColor":"#ff000000","labelScale":"1","lineColor":"#ff6a1b9a","lineWidth":"2","polyColor":"#556a1b9a","polyOutline":"1"}',
 10.56, 10.69, 57.715, 57.765);
INSERT INTO areas VALUES (7, 'Hanstholmreservatet, Nors Sø og Vandet Sø', 3,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Hanstholmreservatet, Nors Sø og Vandet Sø</title></head><body style="margin:0px"><table border="1"><tr><td>Objektnavn</td><td>Hanstholmreservatet, Nors Sø og Vandet Sø</td></tr><tr><td>Site_nr</td><td>H24</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"8.56,57.1,0 8.76,57.1,0 8.78,57.04,0 8.7,56.985,0 8.56,56.98,0 8.54,57.04,0 8.56,57.1,0","bounds":{"north":57.1,"south":56.98,"east":8.78,"west":8.54}}]',
 '{"id":"ef_habitat","labelColor":"#ff000000","labelScale":"1","lineColor":"#ff6a1b9a","lineWidth":"2","polyColor":"#556a1b9a","polyOutline":"1"}',
 8.54, 8.78, 56.98, 57.1);
INSERT INTO areas VALUES (8, 'Mols Bjerge med kystvande', 3,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Mols Bjerge med kystvande</title></head><body style="margin:0px"><table border="1"><tr><td>Objektnavn</td><td>Mols Bjerge med kystvande</td></tr><tr><td>Site_nr</td><td>H186</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"10.49,56.27,0 10.58,56.275,0 10.615,56.24,0 10.61,56.18,0 10.53,56.17,0 10.48,56.2,0 10.49,56.27,0","bounds":{"north":56.275,"south":56.17,"east":10.615,"west":10.48}}]',
 '{"id":"ef_habitat","labelColor":"#ff000000","labelScale":"1","lineColor":"#ff6a1b9a","lineWidth":"2","polyColor":"#556a1b9a","polyOutline":"1"}',
 10.48, 10.615, 56.17, 56.275);
INSERT INTO areas VALUES (9, 'Jægersborg Dyrehave', 4,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Jægersborg Dyrehave</title></head><body style="margin:0px"><table border="1"><tr><td>Fred_navn</td><td>Jægersborg Dyrehave</td></tr><tr><td>Fred_tnavn</td><td>Naturfredning</td></tr><tr><td>Fredet_aar</td><td>1976</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"12.555,55.812,0 12.585,55.808,0 12.598,55.79,0 12.59,55.772,0 12.56,55.77,0 12.545,55.785,0 12.555,55.812,0","bounds":{"north":55.812,"south":55.77,"east":12.598,"west":12.545}}]',
 '{"id":"fredet","labelColor":"#ff000000","labelScale":"1","lineColor":"#ffef6c00","lineWidth":"2","polyColor":"#55ef6c00","polyOutline":"1"}',
 12.545, 12.598, 55.77, 55.812);
INSERT INTO areas VALUES (10, 'Mols Bjerge', 4,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Mols Bjerge</title></head><body style="margin:0px"><table border="1"><tr><td>Fred_navn</td><td>Mols Bjerge</td></tr><tr><td>Fred_tnavn</td><td>Landskabsfredning</td></tr><tr><td>Fredet_aar</td><td>1974</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"10.52,56.255,0 10.59,56.25,0 10.6,56.215,0 10.57,56.195,0 10.515,56.205,0 10.52,56.255,0","bounds":{"north":56.255,"south":56.195,"east":10.6,"west":10.515}}]',
 '{"id":"fredet","labelColor":"#ff000000","labelScale":"1","lineColor":"#ffef6c00","lineWidth":"2","polyColor":"#55ef6c00","polyOutline":"1"}',
 10.515, 10.6, 56.195, 56.255);
INSERT INTO areas VALUES (11, 'Hanstholm', 4,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Hanstholm</title></head><body style="margin:0px"><table border="1"><tr><td>Fred_navn</td><td>Hanstholmreservatet</td></tr><tr><td>Fred_tnavn</td><td>Naturfredning</td></tr><tr><td>Fredet_aar</td><td>1967</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"8.58,57.095,0 8.73,57.095,0 8.74,57.05,0 8.59,57.045,0 8.58,57.095,0","bounds":{"north":57.095,"south":57.045,"east":8.74,"west":8.58}}]',
 '{"id":"fredet","labelColor":"#ff000000","labelScale":"1","lineColor":"#ffef6c00","lineWidth":"2","polyColor":"#55ef6c00","polyOutline":"1"}',
 8.58, 8.74, 57.045, 57.095);
INSERT INTO areas VALUES (12, 'Hanstholm Vildtreservat', 5,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Hanstholm Vildtreservat</title></head><body style="margin:0px"><table border="1"><tr><td>Beken_navn</td><td>Hanstholm</td></tr><tr><td>Beken_form</td><td>Natur- og vildtreservat</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"8.59,57.092,0 8.72,57.093,0 8.725,57.055,0 8.6,57.052,0 8.59,57.092,0","bounds":{"north":57.093,"south":57.052,"east":8.725,"west":8.59}}]',
 '{"id":"reservat","labelColor":"#ff000000","labelScale":"1","lineColor":"#ffc62828","lineWidth":"2","polyColor":"#55c62828","polyOutline":"1"}',
 8.59, 8.725, 57.052, 57.093);
INSERT INTO areas VALUES (13, 'Tipperne', 5,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>Tipperne</title></head><body style="margin:0px"><table border="1"><tr><td>Beken_navn</td><td>Tipperne</td></tr><tr><td>Beken_form</td><td>Natur- og vildtreservat</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"8.2,55.91,0 8.26,55.905,0 8.275,55.88,0 8.24,55.86,0 8.19,55.87,0 8.2,55.91,0","bounds":{"north":55.91,"south":55.86,"east":8.275,"west":8.19}}]',
 '{"id":"reservat","labelColor":"#ff000000","labelScale":"1","lineColor":"#ffc62828","lineWidth":"2","polyColor":"#55c62828","polyOutline":"1"}',
 8.19, 8.275, 55.86, 55.91);
-- atlas squares: 10 km UTM zone 32 squares, title 10km_<square>
INSERT INTO areas VALUES (14, '10km_NH93', 6,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>NH93</title></head><body style="margin:0px"><table border="1"><tr><td>Kvadrat</td><td>NH93</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"10.45085,56.20641,0 10.61199,56.20442,0 10.61577,56.29423,0 10.45425,56.29623,0 10.45085,56.20641,0","bounds":{"north":56.29623,"south":56.20442,"east":10.61577,"west":10.45085}}]',
 '{"id":"atlas","labelColor":"#ff000000","labelScale":"1","lineColor":"#ff586eff","lineWidth":"2","polyColor":"#00000000","polyOutline":"1"}',
 10.45085, 10.61577, 56.20442, 56.29623);
INSERT INTO areas VALUES (15, '10km_NH92', 6,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>NH92</title></head><body style="margin:0px"><table border="1"><tr><td>Kvadrat</td><td>NH92</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"10.44747,56.11659,0 10.60823,56.1146,0 10.61199,56.20442,0 10.45085,56.20641,0 10.44747,56.11659,0","bounds":{"north":56.20641,"south":56.1146,"east":10.61199,"west":10.44747}}]',
 '{"id":"atlas","labelColor":"#ff000000","labelScale":"1","lineColor":"#ff586eff","lineWidth":"2","polyColor":"#00000000","polyOutline":"1"}',
 10.44747, 10.61199, 56.1146, 56.20641);
INSERT INTO areas VALUES (16, '10km_MJ72', 6,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>MJ72</title></head><body style="margin:0px"><table border="1"><tr><td>Kvadrat</td><td>MJ72</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"8.50585,57.02251,0 8.67057,57.02305,0 8.66977,57.11288,0 8.50466,57.11234,0 8.50585,57.02251,0","bounds":{"north":57.11288,"south":57.02251,"east":8.67057,"west":8.50466}}]',
 '{"id":"atlas","labelColor":"#ff000000","labelScale":"1","lineColor":"#ff586eff","lineWidth":"2","polyColor":"#00000000","polyOutline":"1"}',
 8.50466, 8.67057, 57.02251, 57.11288);
INSERT INTO areas VALUES (17, '10km_QG28', 6,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>QG28</title></head><body style="margin:0px"><table border="1"><tr><td>Kvadrat</td><td>QG28</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"12.5026,55.71572,0 12.66145,55.71108,0 12.66987,55.80075,0 12.51065,55.80541,0 12.5026,55.71572,0","bounds":{"north":55.80541,"south":55.71108,"east":12.66987,"west":12.5026}}]',
 '{"id":"atlas","labelColor":"#ff000000","labelScale":"1","lineColor":"#ff586eff","lineWidth":"2","polyColor":"#00000000","polyOutline":"1"}',
 12.5026, 12.66987, 55.71108, 55.80541);
INSERT INTO areas VALUES (18, '10km_QG27', 6,
 '<html><head><meta http-equiv="content-type" content="text/html; charset=UTF-8"><title>QG27</title></head><body style="margin:0px"><table border="1"><tr><td>Kvadrat</td><td>QG27</td></tr></table></body></html>',
 '[{"innerBoundaries":[],"outerBoundary":"12.49458,55.62604,0 12.65307,55.62141,0 12.66145,55.71108,0 12.5026,55.71572,0 12.49458,55.62604,0","bounds":{"north":55.71572,"south":55.62141,"east":12.66145,"west":12.49458}}]',
 '{"id":"atlas","labelColor":"#ff000000","labelScale":"1","lineColor":"#ff586eff","lineWidth":"2","polyColor":"#00000000","polyOutline":"1"}',
 12.49458, 12.66145, 55.62141, 55.71572);

COMMIT;
