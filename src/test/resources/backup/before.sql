-- a row that the backup must hold; the ';' in the text is no separator
INSERT INTO BKP_PARENT (ID, NAME, AMOUNT) VALUES (3, 'c;d', 30);
INSERT INTO BKP_CHILD (ID, PARENT_ID, NOTE) VALUES (12, 3, 'z')
