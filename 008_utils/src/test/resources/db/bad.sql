INSERT INTO item VALUES (2, 'two')
-- ## --
INSERT INTO missing VALUES (1)
