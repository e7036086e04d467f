-- Bundled drug-drug interaction reference (small hand-curated subset).
-- Build: sqlite3 ddinter.sqlite < ddinter.sql   (then VACUUM; user_version is set below)
PRAGMA user_version = 1;
CREATE TABLE drug (id TEXT PRIMARY KEY, name TEXT NOT NULL);
CREATE TABLE pair (
  a TEXT NOT NULL REFERENCES drug(id),
  b TEXT NOT NULL REFERENCES drug(id),
  level TEXT NOT NULL CHECK (level IN ('Major', 'Moderate', 'Minor')),
  PRIMARY KEY (a, b),
  CHECK (a < b)
) WITHOUT ROWID;
INSERT INTO drug (id, name) VALUES
  ('D0001', 'Acetaminophen'), ('D0002', 'Acetylsalicylic acid'), ('D0003', 'Amiodarone'),
  ('D0004', 'Amoxicillin'), ('D0005', 'Atorvastatin'), ('D0006', 'Ciprofloxacin'),
  ('D0007', 'Clarithromycin'), ('D0008', 'Clopidogrel'), ('D0009', 'Digoxin'),
  ('D0010', 'Fluoxetine'), ('D0011', 'Ibuprofen'), ('D0012', 'Levothyroxine'),
  ('D0013', 'Lisinopril'), ('D0014', 'Metformin'), ('D0015', 'Methotrexate'),
  ('D0016', 'Naproxen'), ('D0017', 'Omeprazole'), ('D0018', 'Sertraline'),
  ('D0019', 'Simvastatin'), ('D0020', 'Spironolactone'), ('D0021', 'Tramadol'),
  ('D0022', 'Warfarin');
INSERT INTO pair (a, b, level) VALUES
  ('D0002', 'D0022', 'Major'),    -- Acetylsalicylic acid / Warfarin
  ('D0011', 'D0022', 'Major'),    -- Ibuprofen / Warfarin
  ('D0016', 'D0022', 'Major'),    -- Naproxen / Warfarin
  ('D0003', 'D0022', 'Major'),    -- Amiodarone / Warfarin
  ('D0003', 'D0009', 'Major'),    -- Amiodarone / Digoxin
  ('D0003', 'D0019', 'Major'),    -- Amiodarone / Simvastatin
  ('D0007', 'D0019', 'Major'),    -- Clarithromycin / Simvastatin
  ('D0005', 'D0007', 'Major'),    -- Atorvastatin / Clarithromycin
  ('D0010', 'D0021', 'Major'),    -- Fluoxetine / Tramadol
  ('D0018', 'D0021', 'Major'),    -- Sertraline / Tramadol
  ('D0011', 'D0015', 'Major'),    -- Ibuprofen / Methotrexate
  ('D0015', 'D0016', 'Major'),    -- Methotrexate / Naproxen
  ('D0002', 'D0015', 'Major'),    -- Acetylsalicylic acid / Methotrexate
  ('D0002', 'D0011', 'Moderate'), -- Acetylsalicylic acid / Ibuprofen
  ('D0001', 'D0022', 'Moderate'), -- Acetaminophen / Warfarin
  ('D0008', 'D0017', 'Moderate'), -- Clopidogrel / Omeprazole
  ('D0002', 'D0008', 'Moderate'), -- Acetylsalicylic acid / Clopidogrel
  ('D0008', 'D0010', 'Moderate'), -- Clopidogrel / Fluoxetine
  ('D0013', 'D0020', 'Moderate'), -- Lisinopril / Spironolactone
  ('D0011', 'D0013', 'Moderate'), -- Ibuprofen / Lisinopril
  ('D0013', 'D0016', 'Moderate'), -- Lisinopril / Naproxen
  ('D0011', 'D0020', 'Moderate'), -- Ibuprofen / Spironolactone
  ('D0006', 'D0022', 'Moderate'), -- Ciprofloxacin / Warfarin
  ('D0010', 'D0022', 'Moderate'), -- Fluoxetine / Warfarin
  ('D0012', 'D0022', 'Moderate'), -- Levothyroxine / Warfarin
  ('D0004', 'D0015', 'Moderate'), -- Amoxicillin / Methotrexate
  ('D0003', 'D0005', 'Moderate'), -- Amiodarone / Atorvastatin
  ('D0006', 'D0014', 'Moderate'), -- Ciprofloxacin / Metformin
  ('D0017', 'D0022', 'Minor'),    -- Omeprazole / Warfarin
  ('D0012', 'D0017', 'Minor'),    -- Levothyroxine / Omeprazole
  ('D0005', 'D0009', 'Minor');    -- Atorvastatin / Digoxin
