create table Asac_CalendarData (
	calendarDataId LONG not null primary key,
	groupId LONG,
	calendarBookingId LONG,
	addressName VARCHAR(255) null,
	address VARCHAR(255) null,
	latitude DOUBLE,
	longitude DOUBLE,
	imageUuid VARCHAR(75) null
);
