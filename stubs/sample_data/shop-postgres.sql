-- Sample data of the sample scan and rule jobs (stubs/jobs), for the database saws_shop on the local PostgreSQL
create table customers (id integer primary key, name text not null, signup date, active boolean, balance numeric(10,2));
create table orders (order_id integer primary key, customer_id integer references customers(id), amount numeric(10,2), placed date);
create table orders_archive (order_id integer primary key, customer_id integer, amount numeric(10,2), placed date);
insert into customers values (1, 'Ann', '2024-01-15', true, 10.00), (2, 'Bob', '2024-03-02', false, 20.50), (3, 'Cid', null, true, 95.25), (4, 'Ann', '2024-12-24', true, null);
insert into orders values (10, 1, 5.00, '2024-02-01'), (11, 1, 7.50, '2024-02-03'), (12, 2, 12.00, '2024-04-10'), (13, 3, 3.25, '2024-05-05');
insert into orders_archive values (10, 1, 5.00, '2024-02-01'), (12, 2, 12.00, '2024-04-10'), (13, 3, 4.25, '2024-05-05'), (99, 9, 1.00, '2023-12-31');
