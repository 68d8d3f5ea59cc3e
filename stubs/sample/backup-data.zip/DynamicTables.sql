INSERT INTO DynamicTables (TABLE_ID, TABLE_NAME, MODULE_NAME) VALUES 
(1, N'Asset_Extra', N'CMDB')
(2, N'Asset_Extra_Log', N'CMDB')
(3, N'ServiceForm_12', N'ServiceCatalog')
