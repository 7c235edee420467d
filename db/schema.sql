-- Schema of the time-keeping database (MariaDB), as the web application reads and writes it.
-- The monthly tables bkYYYYMM and ctYYYYMM belong to the time-calculation program; CALL create_month_tables('YYYYMM') makes a pair.
-- lctmp ships empty: there is no licence key.

CREATE TABLE IF NOT EXISTS `persstam` (
  `filenr` int NOT NULL PRIMARY KEY,
  `name` varchar(100) NOT NULL DEFAULT '',
  `cardnr` varchar(20) DEFAULT NULL,
  `appid` varchar(20) DEFAULT NULL,
  `atm` int NOT NULL DEFAULT 0,
  `injob` char(1) NOT NULL DEFAULT 'F',
  `manager` int DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS `termdef` (
  `rec_num` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `termnr` varchar(30) NOT NULL,
  `sn` varchar(30) NOT NULL,
  `type` varchar(10) NOT NULL DEFAULT '',
  `code` varchar(10) DEFAULT NULL,
  `mc` varchar(10) DEFAULT NULL,
  `mcassign` varchar(255) DEFAULT NULL,
  `timezone` varchar(10) NOT NULL DEFAULT '*',
  `interval` varchar(10) NOT NULL DEFAULT '60',
  `l_userid` varchar(20) DEFAULT NULL,
  `l_clockid` varchar(20) DEFAULT NULL,
  `l_access` datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS `commandq` (
  `rec_num` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sn` varchar(30) NOT NULL,
  `jobid` varchar(20) NOT NULL DEFAULT '0',
  `executed` char(1) NOT NULL DEFAULT 'F',
  `exec_ts` datetime DEFAULT NULL,
  `command1` varchar(255) NOT NULL DEFAULT '',
  `command2` varchar(255) NOT NULL DEFAULT '',
  `command3` varchar(255) NOT NULL DEFAULT '',
  `command4` varchar(255) NOT NULL DEFAULT '',
  `command5` varchar(255) NOT NULL DEFAULT '',
  `command6` varchar(255) NOT NULL DEFAULT '',
  `command7` varchar(255) NOT NULL DEFAULT '',
  `command8` varchar(255) NOT NULL DEFAULT '',
  `command9` varchar(255) NOT NULL DEFAULT '',
  `command10` varchar(255) NOT NULL DEFAULT '',
  `command11` varchar(255) NOT NULL DEFAULT '',
  `command12` varchar(255) NOT NULL DEFAULT '',
  `command13` varchar(255) NOT NULL DEFAULT '',
  `command14` varchar(255) NOT NULL DEFAULT '',
  `command15` varchar(255) NOT NULL DEFAULT '',
  `command16` varchar(255) NOT NULL DEFAULT '',
  `command17` varchar(255) NOT NULL DEFAULT '',
  `command18` varchar(255) NOT NULL DEFAULT '',
  `command19` varchar(255) NOT NULL DEFAULT '',
  `command20` varchar(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS `generaloptions` (
  `id` varchar(30) NOT NULL PRIMARY KEY,
  `buffer` varchar(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS `cf_settings` (
  `name` varchar(50) NOT NULL PRIMARY KEY,
  `value` varchar(255) NOT NULL DEFAULT ''
);
INSERT IGNORE INTO `cf_settings` (`name`, `value`) VALUES ('serialnumber', '');

CREATE TABLE IF NOT EXISTS `cf_networksettings` (
  `name` varchar(50) NOT NULL PRIMARY KEY,
  `value` varchar(255) NOT NULL DEFAULT ''
);

CREATE TABLE IF NOT EXISTS `lctmp` (
  `ll` varchar(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS `mcdef` (
  `code` int NOT NULL PRIMARY KEY,
  `name` varchar(50) NOT NULL DEFAULT '',
  `short` varchar(10) NOT NULL DEFAULT '',
  `color` varchar(20) NOT NULL DEFAULT '',
  `showinsoftterm` int NOT NULL DEFAULT 0,
  `chlog` char(1) NOT NULL DEFAULT 'F'
);

CREATE TABLE IF NOT EXISTS `scrdecod` (
  `lentask` varchar(10) NOT NULL DEFAULT '7',
  `lenwork` varchar(10) NOT NULL DEFAULT '0',
  `lencost` varchar(10) NOT NULL DEFAULT '0'
);

CREATE TABLE IF NOT EXISTS `cost` (
  `rec_num` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `code` varchar(50) DEFAULT NULL,
  `name` varchar(100) DEFAULT NULL,
  `produktiv` char(1) NOT NULL DEFAULT 'T'
);

CREATE TABLE IF NOT EXISTS `works` LIKE `cost`;

CREATE TABLE IF NOT EXISTS `projects` (
  `rec_num` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `code` varchar(50) DEFAULT NULL,
  `name` varchar(100) DEFAULT NULL,
  `produktiv` char(1) NOT NULL DEFAULT 'T',
  `active` int NOT NULL DEFAULT 1
);

-- bookings of unknown persons or with missing GPS data; template of the monthly bkYYYYMM tables
CREATE TABLE IF NOT EXISTS `badbooks` (
  `rec_num` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `persid` varchar(20) NOT NULL,
  `date` int NOT NULL,
  `time` int NOT NULL,
  `orgtime` int NOT NULL,
  `sec` int NOT NULL DEFAULT 0,
  `gstn` int NOT NULL DEFAULT 0,
  `mc` int NOT NULL DEFAULT 0,
  `geolong` varchar(30) NOT NULL DEFAULT '',
  `geolat` varchar(30) NOT NULL DEFAULT '',
  `cost` varchar(50) NOT NULL DEFAULT '',
  `work` varchar(50) NOT NULL DEFAULT '',
  `project` varchar(50) NOT NULL DEFAULT '',
  `errorcode` int NOT NULL DEFAULT 0,
  `mobilets` int DEFAULT NULL,
  KEY `persid_date` (`persid`, `date`)
);

CREATE TABLE IF NOT EXISTS `clockings` (
  `rec_num` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `clockstr` varchar(255) NOT NULL,
  `imported` int NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS `calcta` (
  `rec_num` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `persid` varchar(20) NOT NULL,
  `date` int NOT NULL,
  `todate` int NOT NULL,
  `returnmsg` int NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS `oclocks` (
  `rec_num` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `msgtype` int NOT NULL,
  `tblname` varchar(20) NOT NULL,
  `recordid` int NOT NULL
);

CREATE TABLE IF NOT EXISTS `ndsuserd` (
  `rec_num` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `userid` varchar(20) NOT NULL,
  `line1` text NOT NULL,
  `imported` int NOT NULL DEFAULT 0,
  `received` datetime DEFAULT NULL
);

-- fingerprint templates: enroll<finger><part>, seven parts of 254 characters per finger
CREATE TABLE IF NOT EXISTS `enrollsud` (
  `rec_num` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `id` varchar(20) NOT NULL,
  `enroll00` text,
  `enroll01` text,
  `enroll02` text,
  `enroll03` text,
  `enroll04` text,
  `enroll05` text,
  `enroll06` text,
  `enroll10` text,
  `enroll11` text,
  `enroll12` text,
  `enroll13` text,
  `enroll14` text,
  `enroll15` text,
  `enroll16` text,
  `enroll20` text,
  `enroll21` text,
  `enroll22` text,
  `enroll23` text,
  `enroll24` text,
  `enroll25` text,
  `enroll26` text,
  `enroll30` text,
  `enroll31` text,
  `enroll32` text,
  `enroll33` text,
  `enroll34` text,
  `enroll35` text,
  `enroll36` text,
  `enroll40` text,
  `enroll41` text,
  `enroll42` text,
  `enroll43` text,
  `enroll44` text,
  `enroll45` text,
  `enroll46` text,
  `enroll50` text,
  `enroll51` text,
  `enroll52` text,
  `enroll53` text,
  `enroll54` text,
  `enroll55` text,
  `enroll56` text,
  `enroll60` text,
  `enroll61` text,
  `enroll62` text,
  `enroll63` text,
  `enroll64` text,
  `enroll65` text,
  `enroll66` text,
  `enroll70` text,
  `enroll71` text,
  `enroll72` text,
  `enroll73` text,
  `enroll74` text,
  `enroll75` text,
  `enroll76` text,
  `enroll80` text,
  `enroll81` text,
  `enroll82` text,
  `enroll83` text,
  `enroll84` text,
  `enroll85` text,
  `enroll86` text,
  `enroll90` text,
  `enroll91` text,
  `enroll92` text,
  `enroll93` text,
  `enroll94` text,
  `enroll95` text,
  `enroll96` text
);

CREATE TABLE IF NOT EXISTS `vacation` (
  `persid` varchar(20) NOT NULL,
  `year` int NOT NULL,
  `r_left` decimal(6,1) NOT NULL DEFAULT 0,
  PRIMARY KEY (`persid`, `year`)
);

-- the app's texts by id
CREATE TABLE IF NOT EXISTS `apptexts` (
  `id` varchar(10) NOT NULL PRIMARY KEY,
  `text` varchar(255) NOT NULL
);
INSERT IGNORE INTO `apptexts` (`id`, `text`) VALUES
  ('ID000352', 'Heute noch keine Buchung'),
  ('ID000444', 'Anwesend'),
  ('ID000445', 'Abwesend');

-- requests from the app (vacation, corrections ...): status 0 open, 1 approved, 2 declined
CREATE TABLE IF NOT EXISTS `requestcodes` (
  `code` varchar(10) NOT NULL PRIMARY KEY,
  `name` varchar(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS `requests` (
  `rec_num` int NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `persid` varchar(20) NOT NULL,
  `type` varchar(10) NOT NULL DEFAULT '',
  `code` varchar(10) NOT NULL DEFAULT '',
  `fromdate` varchar(10) NOT NULL DEFAULT '',
  `todate` varchar(10) NOT NULL DEFAULT '',
  `remark` varchar(255) NOT NULL DEFAULT '',
  `status` int NOT NULL DEFAULT 0
);

DELIMITER //
CREATE OR REPLACE PROCEDURE `create_month_tables`(IN ym char(6))
BEGIN
  SET @sql = CONCAT('CREATE TABLE IF NOT EXISTS `bk', ym, '` LIKE `badbooks`');
  PREPARE stmt FROM @sql;
  EXECUTE stmt;
  SET @sql = CONCAT('CREATE TABLE IF NOT EXISTS `ct', ym, '` (',
    '`cardnr` int NOT NULL, `datum` int NOT NULL, `mc` varchar(10) NOT NULL DEFAULT ''0'',',
    '`hard9` int NOT NULL DEFAULT 0, `hard11` int NOT NULL DEFAULT 1440, `hard12` int NOT NULL DEFAULT 0,',
    '`hard15` int NOT NULL DEFAULT 0, `soll` int NOT NULL DEFAULT 0, `ist` int NOT NULL DEFAULT 0,',
    '`dsaldo` int NOT NULL DEFAULT 0, `saldo` int NOT NULL DEFAULT 0, PRIMARY KEY (`cardnr`, `datum`))');
  PREPARE stmt FROM @sql;
  EXECUTE stmt;
  DEALLOCATE PREPARE stmt;
END //
DELIMITER ;
