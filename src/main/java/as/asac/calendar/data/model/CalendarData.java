/*
 * Holds one booking's place as an immutable value: the group, a display name and text address, a
 * latitude and longitude pair, and an image uuid. Every field is set once in the constructor and
 * only read back through getters, and CalendarDataLocalServiceUtil builds these from table rows.
 */
package as.asac.calendar.data.model;

/**
 * The place of a calendar booking: a row of Asac_CalendarData.
 */
public class CalendarData {

	public CalendarData(
		long groupId, String addressName, String address, double latitude,
		double longitude, String imageUuid) {

		_groupId = groupId;
		_addressName = addressName;
		_address = address;
		_latitude = latitude;
		_longitude = longitude;
		_imageUuid = imageUuid;
	}

	public String getAddress() {
		return _address;
	}

	public String getAddressName() {
		return _addressName;
	}

	public long getGroupId() {
		return _groupId;
	}

	public String getImageUuid() {
		return _imageUuid;
	}

	public double getLatitude() {
		return _latitude;
	}

	public double getLongitude() {
		return _longitude;
	}

	private final String _address;
	private final String _addressName;
	private final long _groupId;
	private final String _imageUuid;
	private final double _latitude;
	private final double _longitude;

}
