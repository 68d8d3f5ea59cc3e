INSERT INTO WorkOrder (WORKORDERID, TITLE, DESCRIPTION, CREATEDDATE) VALUES 
(1, N'Printer jam', N'Paper stuck in tray 2__#CRLF13#____#CRLF10#__Second floor', '2024--D--01--D--15')
(2, N'New laptop', N'For the new starter', '2024--D--01--D--18')
(3, N'VPN down', NULL, '2024--D--01--D--19')
