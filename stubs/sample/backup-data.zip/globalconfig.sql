INSERT INTO globalconfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES 
('BUILDTYPE', N'ISPRODUCTION', N'false')
('Mail', N'SMTPServer', N'mail.example.com')
('Mail', N'SMTPPort', N'25')
