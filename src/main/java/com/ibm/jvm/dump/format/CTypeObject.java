package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.sdff.SDFFAddress;

import java.io.IOException;
import java.util.StringTokenizer;

/**
 * An object of a CType at an address of the dumped process.
 */
public class CTypeObject {
	CType type;
	long address;
	DvAddressSpace space;

	public CTypeObject(CType type, SDFFAddress address, DvAddressSpace space) {
		this.type = type;
		this.address = address.getAddressAsLong();
		this.space = space;
	}

	/**
	 * @param path a field name, or a dotted path such as "mc.p.iar" through embedded structs
	 */
	public CTypeObject getField(String path) {
		CTypeObject object = this;
		StringTokenizer names = new StringTokenizer(path, ".");
		while (names.hasMoreTokens()) {
			String name = names.nextToken();
			// Each name is looked up in the type reached so far, and the offsets add up. For
			// "mc.p.iar", offsets 8, 0 and 0 give address + 8.
			CType.Field field = (CType.Field)object.type.fields.get(name);
			if (field == null) {
				throw new IllegalArgumentException("No field " + name + " in " + object.type.name);
			}
			// The field's type is resolved from the types loaded at the moment of this call.
			CType fieldType = CType.find(field.type);
			if (field.count > 0) {
				fieldType = new CType(fieldType, field.count);
			}
			object = new CTypeObject(fieldType, new SDFFAddress(object.address + field.offset), space);
		}
		return object;
	}

	/**
	 * @return element i of an array
	 */
	public CTypeObject getElement(int i) {
		// Element 3 of a u8 array is at address + 24. The long cast keeps i times size from
		// overflowing int.
		return new CTypeObject(type.element, new SDFFAddress(address + (long)i * type.element.size), space);
	}

	/**
	 * @return the big-endian value of the object's 1, 2, 4 or 8 bytes
	 */
	public long getValue() throws IOException {
		// Reads type.size bytes, so this is meant for types of 8 bytes or fewer.
		return new BigEnd().toLong(space.read(address, type.size), 0, type.size);
	}

	/**
	 * Follows the pointer this object holds.
	 * @return the object of type t at that address
	 */
	public CTypeObject cast(CType t) throws IOException {
		return new CTypeObject(t, new SDFFAddress(getValue()), space);
	}
}
