INSERT INTO Asset_Extra (ASSETID, VENDOR) VALUES 
(10, N'Acme Computers')
(11, N'Globex')
