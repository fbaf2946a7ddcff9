-- Stand-in for the office database that WIFISynchActivity and WIFIUpSynch reach over JDBC
-- (server_type MYSQL), as the app reads and writes it. Loaded into a fresh MariaDB database:
--   mysql -uroot -h127.0.0.1 -e "create database office"; mysql -uroot -h127.0.0.1 office < stubs/officedb/office-db.sql
-- Updatable result sets need each table's whole primary key in the select list: SERIAL is read as
-- Entry_no alone, the headers by Entry_no, the lines by Entry_no and SL_No.

CREATE TABLE mobile_clients (
  pkey INT AUTO_INCREMENT PRIMARY KEY,
  client_app_id VARCHAR(40) NOT NULL,
  inactive BOOLEAN NOT NULL DEFAULT FALSE
) ENGINE=InnoDB;

CREATE TABLE products (
  prod_code VARCHAR(20) PRIMARY KEY,
  prod_name VARCHAR(100) NOT NULL,
  barcode VARCHAR(20) DEFAULT '',
  quantity DECIMAL(12,3) NOT NULL DEFAULT 0,
  UNIT1 VARCHAR(10), UNIT2 VARCHAR(10), UNIT3 VARCHAR(10),
  UNIT2_QTY DECIMAL(10,3) DEFAULT 0, UNIT3_QTY DECIMAL(10,3) DEFAULT 0,
  tax_rate DECIMAL(5,2) DEFAULT 0, CGST_rate DECIMAL(5,2) DEFAULT 0, SGST_rate DECIMAL(5,2) DEFAULT 0,
  DEF_SALE_UNIT INT DEFAULT 0,
  server_edit_time DATETIME NULL, add_time DATETIME NULL, edit_time DATETIME NULL,
  scat_code VARCHAR(30),
  inactive BOOLEAN NOT NULL DEFAULT FALSE
) ENGINE=InnoDB;

CREATE TABLE batchs (
  id INT AUTO_INCREMENT PRIMARY KEY,
  prod_code VARCHAR(20) NOT NULL,
  cost DECIMAL(12,3) DEFAULT 0, purch_rate DECIMAL(12,3) DEFAULT 0,
  priceU1 DECIMAL(12,3) DEFAULT 0, priceU2 DECIMAL(12,3) DEFAULT 0, priceU3 DECIMAL(12,3) DEFAULT 0
) ENGINE=InnoDB;

CREATE TABLE subsidiary (
  sub_code VARCHAR(20) PRIMARY KEY,
  sub_name VARCHAR(60) NOT NULL,
  sub_type CHAR(1) NOT NULL DEFAULT 'C',
  sman_code VARCHAR(10) DEFAULT '',
  edit_time DATETIME NULL, add_time DATETIME NULL,
  Phone VARCHAR(25), area_code VARCHAR(10), email VARCHAR(40), address VARCHAR(60), Reg_No1 VARCHAR(20)
) ENGINE=InnoDB;

CREATE TABLE SERIAL (
  Entry_no BIGINT PRIMARY KEY,
  sl_name VARCHAR(20) NOT NULL
) ENGINE=InnoDB;
-- The two counters start far apart so that they never meet.
INSERT INTO SERIAL (sl_name, Entry_no) VALUES ('Squote_no', 1), ('SOrder_No', 1000000);

CREATE TABLE Sale_quote (
  Entry_no BIGINT PRIMARY KEY,
  Entry_Date DATE, Notes VARCHAR(100), Amount DECIMAL(12,3), Voucher_no VARCHAR(30), Sub_Code VARCHAR(20),
  Acc_no INT, CUST_NAME VARCHAR(60), Counter_Code VARCHAR(10), client_app_id VARCHAR(40), sync_time DATETIME NULL
) ENGINE=InnoDB;

CREATE TABLE Sale_Quote_sub (
  Entry_no BIGINT NOT NULL, SL_No INT NOT NULL,
  prod_code VARCHAR(20), Quantity DECIMAL(12,3), Rate DECIMAL(12,3), Unit VARCHAR(10), COST DECIMAL(12,3),
  pack_qty DECIMAL(10,3), discount DECIMAL(12,3), Foc_Qty DECIMAL(12,3), Foc_Unit VARCHAR(10), Loc_code VARCHAR(10), Batch VARCHAR(20),
  PRIMARY KEY (Entry_no, SL_No)
) ENGINE=InnoDB;

CREATE TABLE sale_order (
  Entry_no BIGINT PRIMARY KEY,
  Entry_Date DATE, Notes VARCHAR(100), Amount DECIMAL(12,3), Voucher_no VARCHAR(30), Sub_Code VARCHAR(20),
  Acc_no INT, CUST_REF VARCHAR(30), CUST_NAME VARCHAR(60), Counter_Code VARCHAR(10), client_app_id VARCHAR(40), sync_time DATETIME NULL
) ENGINE=InnoDB;

CREATE TABLE sale_order_sub (
  Entry_no BIGINT NOT NULL, SL_No INT NOT NULL,
  prod_code VARCHAR(20), Quantity DECIMAL(12,3), Rate DECIMAL(12,3), Unit VARCHAR(10), COST DECIMAL(12,3),
  pack_qty DECIMAL(10,3), sale_Date DATE, discount DECIMAL(12,3), Foc_Qty DECIMAL(12,3), Foc_Unit VARCHAR(10), Loc_code VARCHAR(10), Batch VARCHAR(20),
  PRIMARY KEY (Entry_no, SL_No)
) ENGINE=InnoDB;
