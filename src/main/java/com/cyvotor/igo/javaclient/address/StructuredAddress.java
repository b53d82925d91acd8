package com.cyvotor.igo.javaclient.address;

/**
 * An address in fields, as the engine's structured search takes them; a missing field is "".
 */
public class StructuredAddress {
	public String country;
	public String state;
	public String city;
	public String street;
	public String zip;

	public StructuredAddress(String country, String state, String city, String street, String zip) {
		// Nulls become "" so toString can test lengths without null checks.
		this.country = country == null ? "" : country;
		this.state = state == null ? "" : state;
		this.city = city == null ? "" : city;
		this.street = street == null ? "" : street;
		this.zip = zip == null ? "" : zip;
	}

	/**
	 * The whole address as one line for a text search: street, zip, city, state, country, the
	 * empty ones left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Street "Main St" and city "Springfield" with the rest empty give "Main St, Springfield".
		for (String part : new String[] {street, zip, city, state, country}) {
			if (part.length() > 0) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(part);
			}
		}
		return sb.toString();
	}
}
