// Stand-in for com.macrofocus.common.units, which can't be had here: a quantity with its amount.
package com.macrofocus.common.units

class Quantity(val amount: Double)
