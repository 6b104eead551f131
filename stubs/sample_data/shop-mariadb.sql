-- Sample data of the sample scan job on MariaDB (stubs/jobs/scan/102.json), for the database saws_shop
create table customers (id int primary key, name varchar(40) not null, signup date, balance decimal(10,2));
create table orders (order_id int primary key, customer_id int, amount decimal(10,2), foreign key (customer_id) references customers(id));
insert into customers values (1, 'Ann', '2024-01-15', 10.00), (2, 'Bob', '2024-03-02', 20.50);
insert into orders values (10, 1, 5.00), (11, 2, 7.50);
