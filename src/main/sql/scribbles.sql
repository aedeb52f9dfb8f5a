-- Asset database of Scribbles (assets/scribbles.db), built with
--   sqlite3 target/assets/scribbles.db < src/main/sql/scribbles.sql
-- DatabaseHandler.checkDataBase accepts the file only with user_version 1 and exactly 4 tables
-- (settings, strumenti, operazioni, android_metadata): no AUTOINCREMENT, which would add
-- sqlite_sequence.
PRAGMA user_version=1;

BEGIN TRANSACTION;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('it_IT');

-- tipo: I intero, D data ("dd/MM/yyyy HH:mm:ss", "" = 0), B booleano ("1"/"0"), altro stringa.
-- setSetting only updates rows, so every key the app reads or writes has a row here.
CREATE TABLE settings (
    chiave TEXT PRIMARY KEY NOT NULL,
    valore TEXT NOT NULL DEFAULT '',
    tipo TEXT NOT NULL DEFAULT 'S'
);

-- licenza e periodo di prova (levelUser ricalcola "license" a ogni avvio)
INSERT INTO settings VALUES ('license', '2', 'I');
INSERT INTO settings VALUES ('force_level_user', '2', 'I');
INSERT INTO settings VALUES ('licenza_scribbles', '0', 'B');
INSERT INTO settings VALUES ('enable_buy', '1', 'B');
INSERT INTO settings VALUES ('check_market', '1', 'B');
INSERT INTO settings VALUES ('days_trial', '30', 'I');
INSERT INTO settings VALUES ('install_date', '', 'D');
INSERT INTO settings VALUES ('app_version', '1', 'I');

-- valutazione dell'app
INSERT INTO settings VALUES ('launch_count', '0', 'I');
INSERT INTO settings VALUES ('click_count', '0', 'I');
INSERT INTO settings VALUES ('launch_count_rating', '7', 'I');
INSERT INTO settings VALUES ('click_count_rating', '50', 'I');
INSERT INTO settings VALUES ('days_before_rating', '3', 'I');
INSERT INTO settings VALUES ('date_first_launch', '', 'D');
INSERT INTO settings VALUES ('dontshowagain', '0', 'B');
INSERT INTO settings VALUES ('dontshowagain_update', '0', 'B');

-- lavagna, cornice e palette
INSERT INTO settings VALUES ('frame', '1', 'B');
INSERT INTO settings VALUES ('dim_frame', '4', 'I');
INSERT INTO settings VALUES ('auto_hide', '0', 'B');
INSERT INTO settings VALUES ('save', '1', 'B');
INSERT INTO settings VALUES ('cache_icon', '1', 'B');
INSERT INTO settings VALUES ('draw_cache', '1', 'I');
INSERT INTO settings VALUES ('save_background', '1', 'B');
INSERT INTO settings VALUES ('timeout', '5', 'I');

-- sfondi: back_00 .. back_0(num_sfondi-2), l'ultimo indice e' il colore personalizzato
INSERT INTO settings VALUES ('sfondo', '0', 'I');
INSERT INTO settings VALUES ('sfondo_back', '0', 'I');
INSERT INTO settings VALUES ('num_sfondi', '4', 'I');
INSERT INTO settings VALUES ('color_picker', '-23296', 'I');
INSERT INTO settings VALUES ('color_picker_back', '-1', 'I');

-- Famiglie di strumenti: nome = stringa e drawable ic_<nome>; dimensione in dp entro min..max,
-- colore ARGB come intero con segno.
CREATE TABLE operazioni (
    id INTEGER PRIMARY KEY,
    nome TEXT NOT NULL,
    dimensione INTEGER NOT NULL,
    colore INTEGER NOT NULL,
    min INTEGER NOT NULL,
    max INTEGER NOT NULL,
    selected INTEGER NOT NULL DEFAULT 0
);
INSERT INTO operazioni VALUES (1, 'drawing', 4, -1, 1, 40, 1);
INSERT INTO operazioni VALUES (2, 'eraser', 20, 0, 5, 80, 0);
INSERT INTO operazioni VALUES (3, 'filler', 2, -65536, 2, 2, 0);

-- Strumenti della famiglia drawing.
CREATE TABLE strumenti (
    id INTEGER PRIMARY KEY,
    nome TEXT NOT NULL,
    dimensione INTEGER NOT NULL,
    colore INTEGER NOT NULL,
    min INTEGER NOT NULL,
    max INTEGER NOT NULL,
    famiglia INTEGER NOT NULL,
    selected INTEGER NOT NULL DEFAULT 0
);
INSERT INTO strumenti VALUES (1, 'pen', 4, -1, 1, 40, 1, 1);
INSERT INTO strumenti VALUES (2, 'highlighter', 16, -256, 5, 60, 1, 0);
INSERT INTO strumenti VALUES (3, 'chalk', 10, -7288071, 2, 40, 1, 0);

-- DatabaseHandler.setOperation only sets selected = 1 on the chosen row, and getOperation reads
-- "the" selected family and tool: choosing a row deselects the others (a tool also selects its
-- family).
CREATE TRIGGER operazioni_selezione AFTER UPDATE OF selected ON operazioni
WHEN NEW.selected = 1
BEGIN
    UPDATE operazioni SET selected = 0 WHERE id <> NEW.id AND selected <> 0;
END;

CREATE TRIGGER strumenti_selezione AFTER UPDATE OF selected ON strumenti
WHEN NEW.selected = 1
BEGIN
    UPDATE strumenti SET selected = 0 WHERE id <> NEW.id AND selected <> 0;
    UPDATE operazioni SET selected = 1 WHERE id = NEW.famiglia;
END;

COMMIT;
