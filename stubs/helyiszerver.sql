-- Seed of the back-office server stand-in (stubs/helyiszerver.kt): a small restaurant.
-- The app's own tables are created by the stand-in from App.sqlitecheck; here are the data and the stand-in's own
-- tables (szerver_*). One statement per line group, each ending in ';' at line end. Colours are "r,g,b" as
-- gombszinszoveg writes them. Rows the back office itself writes (casino bills, VIP transactions) take ids above
-- the tills' ranges ((gepid - 1) * 100000000 onwards, globals.forgalommezofeltolt).
CREATE TABLE szerver_beallitas (nev TEXT PRIMARY KEY, ertek TEXT);
INSERT INTO szerver_beallitas VALUES ('apikey', 'teszt-apikey-1');
INSERT INTO szerver_beallitas VALUES ('mydb', 'etterem_1_1');
INSERT INTO szerver_beallitas VALUES ('verzio', 'helyiszerver 1');

-- the receipt's header and footer texts are HTML paragraphs (htmlszoveg.bekezdesek drops text outside <p>), accents as
-- character references (htmlszoveg.htmldecode); szamlarendez: the blocks' alignment digits, then their font sizes
-- (Priorcash_eladas's default)
INSERT INTO helyszin (helyszinid, helyszinnev, helyszintipus, printer_id, fejlec, fejlec2, lablec, szamlainfo, szamlarendez) VALUES
    (1, 'Kisvendéglő', 'etterem', 1, '<p><b>Kisvend&#233;gl&#337;</b></p>', '<p>1000 Budapest, F&#337; utca 1.</p>', '<p>K&#246;sz&#246;nj&#252;k, hogy n&#225;lunk j&#225;rt!</p>', '<p>Ad&#243;sz&#225;m: 12345678-2-41</p>', '2222' || char(10) || '16,16,16,16');

INSERT INTO gep (gepid) VALUES (1), (2);

-- maxfiz: the largest bill the level may take payment for; none (NULL) here
INSERT INTO jog_szintek (jogszintekid, nev, jogok, rank, maxosszegkedv) VALUES
    (1, 'Tulajdonos', '', 1, 100),
    (2, 'Felszolgáló', '1111111111000000000011111111110000000000', 2, 0);

INSERT INTO user (userid, login, password, nev, valid, jog_szint_id, kep, jogok, belepve, demouser) VALUES
    (1, 'anna', '1234', 'Kovács Anna', 1, 1, 1, '', 2, 0),
    (2, 'bela', '2345', 'Szabó Béla', 1, 2, 2, '1111111111000000000011111111110000000000', 2, 0),
    (3, 'csilla', '3456', 'Tóth Csilla', 1, 2, 3, '1111111111000000000011111111110000000000', 2, 0);

INSERT INTO asztal (asztalid, szint, posx, posy, szog, kep, szek, meretx, meretz, valid, nev, alakzat, emelet) VALUES
    (1, 0, 40, 40, 0, '', 4, 120, 120, 1, '1', 0, 1),
    (2, 0, 200, 40, 0, '', 4, 120, 120, 1, '2', 0, 1),
    (3, 0, 360, 40, 0, '', 2, 80, 80, 1, '3', 1, 1),
    (4, 0, 40, 220, 0, '', 6, 200, 120, 1, '4', 0, 1),
    (5, 0, 40, 40, 0, '', 4, 120, 120, 1, 'Terasz 1', 0, 5),
    (6, 0, 200, 40, 0, '', 4, 120, 120, 1, 'Terasz 2', 0, 5);

INSERT INTO afa (afaid, afa_nev, afa_ertek, eafa_ertek) VALUES (1, '27%', 27, 27), (2, '5%', 5, 5), (3, '18%', 18, 18);

-- printers: 1 at the counter (receipts, bar tickets), 2 in the kitchen; network printers (tipus 2) on this machine;
-- 3 the built-in printer (tipus 4, 58 mm: 32 characters, as androidnyomtato registers it) of machine 2, a handheld
-- that prints its receipts and tickets on it
INSERT INTO printer (printerid, printernev, tipus, margo, ip, vege_sor_szam, eleje_sor_szam, ip2, kellcheck, karakterszam) VALUES
    (1, 'Pult', 2, 0, '127.0.0.1:9100', 4, 0, '', 0, 48),
    (2, 'Konyha', 2, 0, '127.0.0.1:9101', 4, 0, '', 0, 48),
    (3, 'Beépített nyomtató 58mm', 4, 0, NULL, 0, 0, '', 0, 32);
INSERT INTO printer_gep_szamla (gep_id, printer_id) VALUES (1, 1), (2, 3);
-- templates: the kitchen's (also the KDS's, setting kds=1) and the bar's products, linked to each till's printer
INSERT INTO printer_sablon (printersablonid, sablonnev, termek_id, valid, peldany) VALUES
    (1, 'Konyha', '1,2,3,4', 1, 1),
    (2, 'Bár', '5,6', 1, 1);
INSERT INTO printer_sablon_tarsitas (tarsitasid, gep_id, sablon_id, printer_id, valid, tpeldany, tsorrend) VALUES
    (1, 1, 1, 2, 1, 1, 1),
    (2, 1, 2, 1, 1, 1, 2),
    (3, 2, 1, 3, 1, 1, 1),
    (4, 2, 2, 3, 1, 1, 2);

-- payment methods: the ids the code fixes (0 forint cash, 1 bank card, 2 VIP, 3 euro, 7 the hotel room charge:
-- SabeeApp, termekfelutes.szobaterheles)
INSERT INTO fizetoeszkoz (fizetoeszkozid, hosszunev, rovidnev, rnev, leadoba, alappenznem, fpatkuld) VALUES
    (0, 'Készpénz', 'Ft', 'Készpénz', 1, 1, 0),
    (1, 'Bankkártya', 'Ft', 'Bankkártya', 0, 1, 1),
    (2, 'VIP', 'Ft', 'VIP', 0, 1, 0),
    (3, 'Euró', 'Eu', 'Euró', 1, 0, 0),
    (7, 'Szobaterhelés', 'Ft', 'Szobaterhelés', 0, 1, 0);

INSERT INTO kategoria (kategoriaid, kategorianev, kategorialeiras, kategoriaszulo, kategoriaszint, afa_id, helyszin_id, printer_id, szin, kat_sorrend) VALUES
    (1, 'Levesek', '', 0, 1, 2, 1, 2, '224,160,64', 1),
    (2, 'Főételek', '', 0, 1, 2, 1, 2, '192,80,48', 2),
    (3, 'Italok', '', 0, 1, 1, 1, 1, '48,112,192', 3);

-- termek_mod: the product's modifier ids; Pörkölt is a countdown product with its daily count
INSERT INTO termek (termekid, nev, leiras, ard, szulo, szint, termek_mod, afa_id, visszaszamlalos, visszaszamlalosdarab, pult_lat1) VALUES
    (1, 'Gulyásleves', 'Gulyásleves', 1890, 1, 2, '1,2', 2, NULL, NULL, 1),
    (2, 'Húsleves', 'Húsleves', 1490, 1, 2, '', 2, NULL, NULL, 1),
    (3, 'Rántott szelet', 'Rántott szelet', 3490, 2, 2, '2,3', 2, NULL, NULL, 1),
    (4, 'Pörkölt galuskával', 'Pörkölt galuskával', 3290, 2, 2, '', 2, 1, 20, 1),
    (5, 'Szénsavmentes ásványvíz', 'ásványvíz', 690, 3, 2, '', 1, NULL, NULL, 1),
    (6, 'Csapolt sör', 'Csapolt sör', 990, 3, 2, '', 1, NULL, NULL, 1);

INSERT INTO kiszereles (kiszerelesid, kiszerelesnev) VALUES (1, 'adag'), (2, '0,5 l'), (3, '0,3 l');
INSERT INTO termek_kiszereles (termekkiszerelesid, termek_id, ar, alapkisz, kiszereles_id) VALUES
    (1, 1, 1890, 1, 1),
    (2, 2, 1490, 1, 1),
    (3, 3, 3490, 1, 1),
    (4, 4, 3290, 1, 1),
    (5, 5, 690, 1, 2),
    (6, 6, 990, 1, 2),
    (7, 6, 690, 0, 3);

-- the product grid (button view 1 on counter 1): row, column (1-based), product and packaging ids
INSERT INTO kocka_nezetek (gombnezetekid, gombnezetnev, szin) VALUES (1, 'Alap', '255,255,255');
INSERT INTO kocka_nezet (kockanezetid, pult_id, termek, kiszereles, sor_szam, oszlop_szam, knszin) VALUES
    (1, 1, '1', '1', 1, 1, '224,160,64'),
    (2, 1, '2', '2', 1, 2, '224,160,64'),
    (3, 1, '3', '3', 2, 1, '192,80,48'),
    (4, 1, '4', '4', 2, 2, '192,80,48'),
    (5, 1, '5', '5', 3, 1, '48,112,192'),
    (6, 1, '6', '6', 3, 2, '48,112,192'),
    (7, 1, 'k3', '', 3, 3, '48,112,192');

INSERT INTO modositok (modositoid, modosito_nev, modosito_pontszam, felar, modosito_mennyiseg, modosito_tipus) VALUES
    (1, 'Csípős', 1, 0, 1, 0),
    (2, 'Extra adag', 1, 500, 1, 0),
    (3, 'Köret nélkül', 1, -300, 1, 0);
INSERT INTO modcsoport (modcsoportid, modcsoportnev, mindarab, maxdarab) VALUES (1, 'Kérések', 0, 3);
INSERT INTO modcsoport_modositok (modcsoportmodid, modcsoport_id, modositok_id) VALUES (1, 1, 1), (2, 1, 2), (3, 1, 3);

-- discounts: the first for every waiter (rank 2), the second needs the owner's rank 1
INSERT INTO kedvezmeny (kedvezmenyid, kedvezmeny_nev, kedv_jogosultsag_szint, szazalek, valid) VALUES
    (1, 'Törzsvendég 10%', 2, 10, 1),
    (2, 'Tulajdonosi 50%', 1, 50, 1);

-- guest properties: tcstipus 1 several may be ticked, 2 one of the group
INSERT INTO tulajdonsagcsoport (tulajdonsagcsoportid, tcsnev, tcstipus, tcsvalid) VALUES (1, 'Korosztály', 2, 1), (2, 'Étrend', 1, 1);
INSERT INTO tulajdonsag (tulajdonsagid, tulajdonsagcsoport_id, tnev, tvalid, alaptul) VALUES
    (1, 1, 'Felnőtt', 1, 1),
    (2, 1, 'Gyerek', 1, 0),
    (3, 2, 'Vegetáriánus', 1, 0),
    (4, 2, 'Gluténmentes', 1, 0);

INSERT INTO hazhoz_futar (futarid, futarnev, varos, cim, telefon) VALUES
    (1, 'Kiss Gábor', 'Budapest', 'Fő utca 5.', '+36 30 000 0011'),
    (2, 'Nagy Dávid', 'Budapest', 'Kert utca 2.', '+36 30 000 0012');

-- a VIP customer; its balance and transactions are also in the vendor-cloud stand-in's data (stubs/felho.kt)
INSERT INTO vip_szemely (szemelyid, nev, cim, email, tel) VALUES (1, 'Fekete Zoltán', '1000 Budapest, Kert utca 3.', 'fekete.zoltan@example.com', '+36 30 000 0021');
INSERT INTO vip_ugyfel (ugyfelid, szemely_id, kartya_id, tipus, szemelyzet, kedvezmeny) VALUES (1, 1, 'VIP-0001', 0, 0, 1);
INSERT INTO vip_kartya (vipkartyaid, kartyaid, ugyfel_id, valid) VALUES (1, 'VIP-0001', 1, 1);
INSERT INTO vip_tranzakcio (tranzakcioid, ugyfel_id, user_id, gep_id, helyszin_id, asztalrendeles_id, osszeg, vt_penznem, tranzakcio_tipus, vt_munkanap_id, datum, kiegyenlitendo) VALUES
    (9000000001, 1, 1, 1, 1, NULL, 20000, 0, 2, NULL, '2026-12-01 12:00:00', 0),
    (9000000002, 1, 2, 1, 1, 9000000101, -4180, 2, 3, NULL, '2026-12-01 13:30:00', 1);

-- casino guests, their photos, and two of them with an open bill (asztal_rendeles.kaszino_uuid) on table 3, opened today
-- at 00:05 and 00:35
CREATE TABLE szerver_kaszinovendeg (uuid TEXT PRIMARY KEY, lastname TEXT, firstname TEXT, grade TEXT, portrait TEXT);
INSERT INTO szerver_kaszinovendeg VALUES ('k-0001', 'Nagy', 'Péter', 'Gold', 'kep/k-0001.png');
INSERT INTO szerver_kaszinovendeg VALUES ('k-0002', 'Kiss', 'Judit', 'Silver', '');

CREATE TABLE szerver_kaszinokep (keplink TEXT PRIMARY KEY, kep TEXT);
INSERT INTO szerver_kaszinokep VALUES ('kep/k-0001.png', 'iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==');

INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, gep_id, rendeles_user_id, szekszam, kezdoido, helyszin_id, kaszino_uuid) VALUES
    (9000000201, 3, 1, 2, 1, datetime('now', 'localtime', 'start of day', '+5 minutes'), 1, 'k-0001'),
    (9000000202, 3, 1, 2, 1, datetime('now', 'localtime', 'start of day', '+35 minutes'), 1, 'k-0002');
INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, ter_ki_id, gep_id, termek_id, termek_db, termek_ar, rendelesido, user_id, rend_user_id, nyomt, kor_szam, rafaertek) VALUES
    (9000000201, 9000000201, 'Csapolt sör', 6, 1, 6, 2, 990, datetime('now', 'localtime', 'start of day', '+5 minutes'), 2, 2, 1, 1, 27),
    (9000000202, 9000000202, 'Szénsavmentes ásványvíz', 5, 1, 5, 1, 690, datetime('now', 'localtime', 'start of day', '+35 minutes'), 2, 2, 1, 1, 27);

-- an open numbered order from the ordering kiosk (which writes it on the back office: asztal_id below zero,
-- hazhoz_tipus 10, its terminal and order number), its kitchen items (template 1) sent (nyomt 1): the KDS shows it
-- and a state change calls its number on the customer-call display
INSERT INTO asztal_rendeles (asztalrendelesid, asztal_id, rendeles_user_id, szekszam, kezdoido, helyszin_id, rendeles_szam, hazhoz_tipus, kiosk_terminal) VALUES
    (9000000301, -1, 1, 1, datetime('now', 'localtime', '-5 minutes'), 1, 105, 10, 'Kiosk 1');
INSERT INTO rendeles (rendelesid, asztal_rendeles_id, termek_nev, ter_ki_id, termek_id, termek_db, termek_ar, rendelesido, user_id, rend_user_id, nyomt, kor_szam, rafaertek) VALUES
    (9000000301, 9000000301, 'Gulyásleves', 1, 1, 1, 1890, datetime('now', 'localtime', '-5 minutes'), 1, 1, 1, 1, 5),
    (9000000302, 9000000301, 'Rántott szelet', 3, 3, 1, 3490, datetime('now', 'localtime', '-5 minutes'), 1, 1, 1, 1, 5);
