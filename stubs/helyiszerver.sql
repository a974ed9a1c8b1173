-- Seed of the back-office server stand-in (stubs/helyiszerver.kt): a small restaurant.
-- Column names follow App.sqlitecheck; one statement per line group, each ending in ';' at line end.
CREATE TABLE szerver_beallitas (nev TEXT PRIMARY KEY, ertek TEXT);
INSERT INTO szerver_beallitas VALUES ('apikey', 'teszt-apikey-1');
INSERT INTO szerver_beallitas VALUES ('mydb', 'etterem_teszt');
INSERT INTO szerver_beallitas VALUES ('verzio', 'helyiszerver 1');

CREATE TABLE helyszin (helyszinid INTEGER PRIMARY KEY, helyszinnev TEXT, helyszintipus TEXT, printer_id INTEGER);
INSERT INTO helyszin VALUES (1, 'Kisvendéglő', 'etterem', 1);

CREATE TABLE gep (gepid INTEGER PRIMARY KEY);
INSERT INTO gep (gepid) VALUES (1);
INSERT INTO gep (gepid) VALUES (2);

CREATE TABLE jog_szintek (jogszintekid INTEGER PRIMARY KEY, nev TEXT, jogok TEXT, rank INTEGER, maxfiz REAL, maxosszegkedv REAL);
INSERT INTO jog_szintek VALUES (1, 'Tulajdonos', '', 1, 0, 100);
INSERT INTO jog_szintek VALUES (2, 'Felszolgáló', '1111111111000000000011111111110000000000', 2, 0, 0);

CREATE TABLE user (userid INTEGER PRIMARY KEY, login TEXT, password TEXT, nev TEXT, valid INTEGER, jog_szint_id INTEGER, kep INTEGER, jogok TEXT, belepve INTEGER, demouser INTEGER);
INSERT INTO user VALUES (1, 'anna', '1234', 'Kovács Anna', 1, 1, 1, '', 2, 0);
INSERT INTO user VALUES (2, 'bela', '2345', 'Szabó Béla', 1, 2, 2, '1111111111000000000011111111110000000000', 2, 0);
INSERT INTO user VALUES (3, 'csilla', '3456', 'Tóth Csilla', 1, 2, 3, '1111111111000000000011111111110000000000', 2, 0);

CREATE TABLE asztal (asztalid INTEGER PRIMARY KEY, szint INTEGER, posx INTEGER, posy INTEGER, szog INTEGER, kep TEXT, szek INTEGER, meretx INTEGER, meretz INTEGER, valid INTEGER, nev TEXT, alakzat INTEGER, gep_id INTEGER, emelet INTEGER);
INSERT INTO asztal VALUES (1, 0, 40, 40, 0, '', 4, 120, 120, 1, '1', 0, NULL, 1);
INSERT INTO asztal VALUES (2, 0, 200, 40, 0, '', 4, 120, 120, 1, '2', 0, NULL, 1);
INSERT INTO asztal VALUES (3, 0, 360, 40, 0, '', 2, 80, 80, 1, '3', 1, NULL, 1);
INSERT INTO asztal VALUES (4, 0, 40, 220, 0, '', 6, 200, 120, 1, '4', 0, NULL, 1);
INSERT INTO asztal VALUES (5, 0, 40, 40, 0, '', 4, 120, 120, 1, 'Terasz 1', 0, NULL, 5);
INSERT INTO asztal VALUES (6, 0, 200, 40, 0, '', 4, 120, 120, 1, 'Terasz 2', 0, NULL, 5);

CREATE TABLE afa (afaid INTEGER PRIMARY KEY, afa_nev TEXT, afa_ertek INTEGER, eafa_ertek INTEGER);
INSERT INTO afa VALUES (1, '27%', 27, 27);
INSERT INTO afa VALUES (2, '5%', 5, 5);
INSERT INTO afa VALUES (3, '18%', 18, 18);

CREATE TABLE printer (printerid INTEGER PRIMARY KEY, printernev TEXT, tipus INTEGER, margo INTEGER, ip TEXT, vege_sor_szam INTEGER, eleje_sor_szam INTEGER, ip2 TEXT, kellcheck INTEGER, karakterszam INTEGER, invalid INTEGER);
INSERT INTO printer VALUES (1, 'Pult', 2, 0, '127.0.0.1:9100', 4, 0, '', 0, 48, NULL);
INSERT INTO printer VALUES (2, 'Konyha', 2, 0, '127.0.0.1:9101', 4, 0, '', 0, 48, NULL);

CREATE TABLE printer_gep_szamla (gep_id INTEGER PRIMARY KEY, printer_id INTEGER, cimkeprinter_id INTEGER);
INSERT INTO printer_gep_szamla VALUES (1, 1, NULL);
INSERT INTO printer_gep_szamla VALUES (2, 1, NULL);

CREATE TABLE fizetoeszkoz (fizetoeszkozid INTEGER PRIMARY KEY, hosszunev TEXT, rovidnev TEXT, rnev TEXT, leadoba INTEGER, alappenznem INTEGER, fpatkuld INTEGER);
INSERT INTO fizetoeszkoz VALUES (1, 'Készpénz', 'KP', 'Készpénz', 1, 1, 0);
INSERT INTO fizetoeszkoz VALUES (2, 'Bankkártya', 'BK', 'Bankkártya', 0, 1, 0);
INSERT INTO fizetoeszkoz VALUES (3, 'SZÉP kártya', 'SZÉP', 'SZÉP kártya', 0, 1, 0);

CREATE TABLE kategoria (kategoriaid INTEGER PRIMARY KEY, kategorianev TEXT, kategorialeiras TEXT, kategoriaszulo INTEGER, kategoriaszint INTEGER, afa_id INTEGER, helyszin_id INTEGER, printer_id INTEGER, szin TEXT, kat_inaktiv INTEGER, kat_sorrend INTEGER);
INSERT INTO kategoria VALUES (1, 'Levesek', '', 0, 1, 2, 1, 2, '#E0A040', NULL, 1);
INSERT INTO kategoria VALUES (2, 'Főételek', '', 0, 1, 2, 1, 2, '#C05030', NULL, 2);
INSERT INTO kategoria VALUES (3, 'Italok', '', 0, 1, 1, 1, 1, '#3070C0', NULL, 3);

CREATE TABLE termek (termekid INTEGER PRIMARY KEY, nev TEXT, leiras TEXT, ard REAL, szulo INTEGER, szint INTEGER, termek_mod TEXT, menu_id INTEGER, inaktiv INTEGER, afa_id INTEGER, szin TEXT, visszaszamlalos INTEGER, visszaszamlalosdarab INTEGER, modo TEXT);
INSERT INTO termek VALUES (1, 'Gulyásleves', 'Gulyásleves', 1890, 1, 2, '1', NULL, NULL, 2, '', NULL, NULL, NULL);
INSERT INTO termek VALUES (2, 'Húsleves', 'Húsleves', 1490, 1, 2, '', NULL, NULL, 2, '', NULL, NULL, NULL);
INSERT INTO termek VALUES (3, 'Rántott szelet', 'Rántott szelet', 3490, 2, 2, '1', NULL, NULL, 2, '', NULL, NULL, NULL);
INSERT INTO termek VALUES (4, 'Pörkölt galuskával', 'Pörkölt galuskával', 3290, 2, 2, '', NULL, NULL, 2, '', 1, 20, NULL);
INSERT INTO termek VALUES (5, 'Szénsavmentes ásványvíz 0,5 l', 'ásványvíz', 690, 3, 2, '', NULL, NULL, 1, '', NULL, NULL, NULL);
INSERT INTO termek VALUES (6, 'Csapolt sör 0,5 l', 'Csapolt sör', 990, 3, 2, '', NULL, NULL, 1, '', NULL, NULL, NULL);

CREATE TABLE modositok (modositoid INTEGER PRIMARY KEY, modosito_nev TEXT, modosito_pontszam REAL, felar REAL, modosito_mennyiseg REAL, modosito_tipus INTEGER, invalid INTEGER);
INSERT INTO modositok VALUES (1, 'Csípős', 1, 0, 1, 0, NULL);
INSERT INTO modositok VALUES (2, 'Extra adag', 1, 500, 1, 0, NULL);
INSERT INTO modositok VALUES (3, 'Köret nélkül', 1, -300, 1, 0, NULL);

CREATE TABLE modcsoport (modcsoportid INTEGER PRIMARY KEY, modcsoportnev TEXT, mindarab INTEGER, maxdarab INTEGER, modcsoportinaktiv INTEGER);
INSERT INTO modcsoport VALUES (1, 'Kérések', 0, 3, NULL);

CREATE TABLE modcsoport_modositok (modcsoportmodid INTEGER PRIMARY KEY, modcsoport_id INTEGER, modositok_id INTEGER, modcsoportmodinaktiv INTEGER);
INSERT INTO modcsoport_modositok VALUES (1, 1, 1, NULL);
INSERT INTO modcsoport_modositok VALUES (2, 1, 2, NULL);
INSERT INTO modcsoport_modositok VALUES (3, 1, 3, NULL);

CREATE TABLE szerver_kaszinovendeg (uuid TEXT PRIMARY KEY, lastname TEXT, firstname TEXT, grade TEXT, portrait TEXT);
INSERT INTO szerver_kaszinovendeg VALUES ('k-0001', 'Nagy', 'Péter', 'Gold', 'kep/k-0001.png');
INSERT INTO szerver_kaszinovendeg VALUES ('k-0002', 'Kiss', 'Judit', 'Silver', '');

CREATE TABLE szerver_kaszinokep (keplink TEXT PRIMARY KEY, kep TEXT);
INSERT INTO szerver_kaszinokep VALUES ('kep/k-0001.png', 'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==');
