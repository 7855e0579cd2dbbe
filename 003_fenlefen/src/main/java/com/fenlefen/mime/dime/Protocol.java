/*
 * Bit values for the first DIME header byte (version, begin, end and chunk flags) and for the
 * type-format nibble.
 */
package com.fenlefen.mime.dime;

/**
 * Protocol constants
 */
interface Protocol {
	int VERSION = 8;
	int VERSION_MASK = 0xf8;
	int MB = 1 << 2;
	int ME = 1 << 1;
	int CF = 1 << 0;


	int TYPE_T_MASK = 0xf0;
	int TYPE_T_UNCHANGED = 0;
	int TYPE_T_MEDIATYPE = 1 << 4;
	int TYPE_T_ABSURI = 2 << 4;
	int TYPE_T_UNKNOWN = 3 << 4;
	int TYPE_T_NONE = 4 << 4;
}
