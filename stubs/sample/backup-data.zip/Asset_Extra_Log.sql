INSERT INTO Asset_Extra_Log (LOGID, ASSETID, NOTE) VALUES 
(1, 10, N'Bought')
(2, 11, N'Repaired')
