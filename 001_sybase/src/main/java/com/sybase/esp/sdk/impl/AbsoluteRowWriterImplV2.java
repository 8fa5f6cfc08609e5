/*
 * Implements AbsoluteRowWriter with every method body left empty. Setters, operation and
 * shine-through flags, bulk column values and both endRow forms are accepted and ignored. No state
 * is kept and no argument is checked, so out-of-range indexes or unknown column names raise no
 * exception.
 */
package com.sybase.esp.sdk.impl;

import com.sybase.esp.sdk.Stream;
import com.sybase.esp.sdk.data.AbsoluteRowWriter;
import com.sybase.esp.sdk.data.Money;

import java.util.Date;
import java.util.List;

/**
 * Has no fields and no explicit constructor, so it is built with the default constructor and needs
 * neither a schema nor a buffer, unlike the V1 writer.
 */
public class AbsoluteRowWriterImplV2 implements AbsoluteRowWriter {

	@Override
	public void setOperation(Stream.Operation operation) {
	}

	@Override
	public void setShineThrough(int index, boolean value) {
	}

	@Override
	public void setShineThrough(String columnName, boolean value) {
	}

	@Override
	public void setNull(int index) {
	}

	@Override
	public void setNull(String columnName) {
	}

	@Override
	public void setInteger(int index, int value) {
	}

	@Override
	public void setInteger(String columnName, int value) {
	}

	@Override
	public void setLong(int index, long value) {
	}

	@Override
	public void setLong(String columnName, long value) {
	}

	@Override
	public void setDouble(int index, double value) {
	}

	@Override
	public void setDouble(String columnName, double value) {
	}

	@Override
	public void setString(int index, String value) {
	}

	@Override
	public void setString(String columnName, String value) {
	}

	@Override
	public void setMoney(int index, Money value) {
	}

	@Override
	public void setMoney(String columnName, Money value) {
	}

	@Override
	public void setTimestamp(int index, Date value) {
	}

	@Override
	public void setTimestamp(String columnName, Date value) {
	}

	@Override
	public void setInterval(int index, long value) {
	}

	@Override
	public void setInterval(String columnName, long value) {
	}

	@Override
	public void setColumnValues(List<Object> columnData) {
	}

	@Override
	public void endRow() {
	}

	@Override
	public void endRow(boolean copyMarker, boolean snapshotMarker) {
	}

}
