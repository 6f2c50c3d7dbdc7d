/*
 * Labels for which crop frame edges a touch drag holds.
 */
package com.lorletia.shotnote;

enum TouchPos {
	TOP,
	LEFT,
	RIGHT,
	BOTTOM,
	NONE,
	ALL,
	ONCLICK
}
