/*
 * Holds a fixed set of columns as parallel arrays indexed by column position, filled once by a
 * constructor and read through index- or name-based accessors; toGDSchema derives a copy with one
 * extra leading column. The nested DataType enum maps the integer type codes below to constants
 * and converts names such as money(4) or decimal(10,2) both ways. It also offers shared converters
 * for date, timestamp, binary and boolean text. Fixed-decimal precision and scale are packed into
 * the code of the single FIXEDDECIMAL constant, so the order of fixedDecimal calls affects every
 * reader of that code.
 */
package com.sybase.esp.sdk.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Describes a set of columns: their names, data types and key flags.
 */
public final class Schema {
		public final int getColumnCount() {
			return this.m_columnCount;
		}

		/**
		 * Returns the schema's own array rather than a copy, as the type, full-type and key
		 * getters also do, so writes through it change this schema.
		 */
		public final String[] getColumnNames() {
			return this.m_names;
		}

		public final DataType[] getColumnTypes() {
			return this.m_types;
		}

		public final Integer[] getColumnFullTypes() {
			return this.m_fulltypes;
		}

		public final boolean isKey(int index) {
			return m_keys[index];
		}

		/**
		 * Resolves through indexOf, so matching is exact and case-sensitive; an unknown name
		 * throws NoSuchElementException, while isKey(int) throws ArrayIndexOutOfBoundsException
		 * for a bad index.
		 */
		public final boolean isKey(String name) {
			int idx = this.indexOf(name);
			if (idx < 0) throw new NoSuchElementException(name);
			return m_keys[idx];
		}

		/**
		 * Returns a boolean "key" indicator array corresponding to schema columns
		 * indicating whether a specific column is a key column
		 * 
		 * @return an array of booleans indicating which schema elements are considered key elements
		 */
		public boolean[] getKeyIndicatorArray() {
			return m_keys;
		}

		/**
		 * Not supported.
		 * @param idx the zero-based index of the column. 
		 * @return never returns normally
		 * @throws UnsupportedOperationException always
		 * @deprecated
		 */
		@Deprecated
		public int getPrecision(int idx) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Not supported.
		 * @param name the name of the column. 
		 * @return never returns normally
		 * @throws UnsupportedOperationException always
		 * @deprecated
		 */
		@Deprecated
		public int getPrecision(String name) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Linear, case-sensitive scan returning the first matching position, so with duplicate
		 * names later columns are never found; -1 when nothing matches, and a null name throws
		 * NullPointerException.
		 */
		public int indexOf(String name) {
			for (int k = 0; k < this.m_columnCount; k++) {
				if (name.compareTo(this.m_names[k]) == 0) return k;
			}
			return -1;
		}

		@Override
    public String toString() {
			// Key columns get a leading asterisk and types print as lowercased constant names, so
			// a key INTEGER id and a MONEY04 price give [*id(integer), price(money04)]; an empty
			// schema gives [].
			StringBuilder sb = new StringBuilder();
			sb.append('[');
			for (int k = 0; k < this.m_columnCount; k++) {
				if (k > 0) sb.append(", ");	
				if (m_keys[k]) sb.append('*');
				sb.append(m_names[k]).append('(').append(m_types[k].name().toLowerCase()).append(')');
			}
			sb.append(']');
			return sb.toString();
		}

		/**
		 * Column count comes from the types list alone; keys needs at least that many non-null
		 * entries or the copy loop throws, while the names array keeps the names list's own
		 * length. The asserts run only when assertions are enabled.
		 */
		public Schema (List<String>names, List<DataType>types, List<Boolean>keys) {
			assert (types != null);
			assert (names != null);
			assert (keys != null);
			this.m_columnCount = types.size();
			this.m_names = names.toArray(new String[0]);
			this.m_fulltypes = new Integer[types.size()];
			this.m_types = types.toArray(new DataType[0]);
			this.m_keys = new boolean[this.m_columnCount];
			for (int i = 0; i < types.size(); i++) {
				// Full codes are snapshots of each type's current intValue, so a FIXEDDECIMAL
				// column keeps the precision and scale packed by the latest fixedDecimal call.
				this.m_fulltypes[i] = types.get(i).intValue();
			}
			for (int i = 0; i < this.m_columnCount; i++) this.m_keys[i] = keys.get(i);
		}

		/**
		 * Uses the given full codes instead, so each decimal column can keep its own precision and
		 * scale; fulltypes is neither asserted nor checked against the column count.
		 */
		public Schema(List<String> names, List<Integer> fulltypes, List<DataType> types, List<Boolean> keys) {
			assert (types != null);
			assert (names != null);
			assert (keys != null);
			this.m_columnCount = types.size();
			this.m_names = names.toArray(new String[0]);
			this.m_fulltypes = fulltypes.toArray(new Integer[0]);
			this.m_types = types.toArray(new DataType[0]);
			this.m_keys = new boolean[this.m_columnCount];
			for (int i = 0; i < this.m_columnCount; i++) this.m_keys[i] = keys.get(i);
		}

		/**
		 * Leaves this schema unchanged and returns a new one whose column 0 is a non-key INTEGER
		 * named ESP_GDSequenceNo with full code 1, followed by copies of every column, so each
		 * original index moves up by one: [*id(integer)] becomes [ESP_GDSequenceNo(integer),
		 * *id(integer)].
		 */
		public Schema toGDSchema() {
			List<String> names = new ArrayList<String>();
			List<Integer> fulltypes = new ArrayList<Integer>();
			List<DataType> types = new ArrayList<DataType>();
			List<Boolean> keys = new ArrayList<Boolean>();
			names.add("ESP_GDSequenceNo");
			fulltypes.add(1);
			types.add(DataType.INTEGER);
			keys.add(false);
			for (int i = 0;i < m_columnCount;i++) {
				names.add(m_names[i]);
				fulltypes.add(m_fulltypes[i]);
				types.add(m_types[i]);
				keys.add(m_keys[i]);
			}
			return new Schema(names, fulltypes, types, keys);
		}

		final int m_columnCount;
		final DataType m_types[];
		final String m_names[];
		final boolean m_keys[];
		final Integer m_fulltypes[];

		/**
		 * Type codes used by the DataType constructors and parseInt; NULL_T and OBJECT_T have no
		 * constant, and parseInt rejects them.
		 */
		private static final int INT16_T        =0;
		private static final int INT32_T        =1;
		private static final int INT64_T        =2;
		private static final int DOUBLE_T       =3;
		private static final int DATE_T         =4;
		private static final int STRING_T       =5;
		private static final int NULL_T         =6;
		private static final int MONEY_T        =7;
		private static final int TIMESTAMP_T    =8;
		private static final int OBJECT_T       =9;
		private static final int BOOLEAN_T      =10;
		private static final int MONEY01_T      =11; // Money with 1 decimal places of precision
		private static final int MONEY02_T      =12; // Money with 2 decimal places of precision
		private static final int MONEY03_T      =13; // Money with 3 decimal places of precision
		private static final int MONEY04_T      =14; // Money with 4 decimal places of precision
		private static final int MONEY05_T      =15; // Money with 5 decimal places of precision
		private static final int MONEY06_T      =16; // Money with 6 decimal places of precision
		private static final int MONEY07_T      =17; // Money with 7 decimal places of precision
		private static final int MONEY08_T      =18; // Money with 8 decimal places of precision
		private static final int MONEY09_T      =19; // Money with 9 decimal places of precision
		private static final int MONEY10_T      =20; // Money with 10 decimal places of precision
		private static final int MONEY11_T      =21; // Money with 11 decimal places of precision
		private static final int MONEY12_T      =22; // Money with 12 decimal places of precision
		private static final int MONEY13_T      =23; // Money with 13 decimal places of precision
		private static final int MONEY14_T      =24; // Money with 14 decimal places of precision
		private static final int MONEY15_T      =25; // Money with 15 decimal places of precision
		private static final int INTERVAL_T     =26;
		private static final int BIGDATETIME_T  =27;
		private static final int BINARY_T       =28; // Hexadecimal encoded for display
		private static final int TIME_T         =29;
		private static final int FIXEDDECIMAL_T =30; // Precision and scale are stored in the upper bits of the value

		public enum DataType
		{
			BOOLEAN(BOOLEAN_T) { },

			INTEGER(INT32_T) { },
			LONG(INT64_T) { },
			DOUBLE(DOUBLE_T) {
				@Override
        public String toDiscoveryString() {
					return "float";
				}
			},

			/**
			 * MONEY shares the four-place code with MONEY04, so parseInt on its intValue gives
			 * MONEY04, and so does fromString on money(4). Only code 7 or the bare name money
			 * gives MONEY, which keeps the default isMoneyType false and getPrecision -1.
			 */
			MONEY(MONEY04_T) {
				@Override
        public String toDiscoveryString() {
					return "money(4)";
				}
			},

			/**
			 * Each MONEYnn constant answers true to isMoneyType, returns nn decimal places from
			 * getPrecision(), and prints as money(n) with no leading zero, which fromString pads
			 * back, so money(1) returns MONEY01.
			 */
			MONEY01(MONEY01_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 1; }
				@Override
				public String toDiscoveryString() {
					return "money(1)";
				}

			},
			MONEY02(MONEY02_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 2; }
				@Override
        public String toDiscoveryString() {
					return "money(2)";
				}
			},
			MONEY03(MONEY03_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 3; }
				@Override
        public String toDiscoveryString() {
					return "money(3)";
				}

			},
			MONEY04(MONEY04_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 4; }
				@Override
        public String toDiscoveryString() {
					return "money(4)";
				}

			},
			MONEY05(MONEY05_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 5; }
				@Override
        public String toDiscoveryString() {
					return "money(5)";
				}

			},
			MONEY06(MONEY06_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 6; }
				@Override
        public String toDiscoveryString() {
					return "money(6)";
				}

			},
			MONEY07(MONEY07_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 7; }
				@Override
        public String toDiscoveryString() {
					return "money(7)";
				}

			},
			MONEY08(MONEY08_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 8; }
				@Override
        public String toDiscoveryString() {
					return "money(8)";
				}

			},
			MONEY09(MONEY09_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 9; }
				@Override
        public String toDiscoveryString() {
					return "money(9)";
				}

			},
			MONEY10(MONEY10_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 10; }
				@Override
        public String toDiscoveryString() {
					return "money(10)";
				}

			},
			MONEY11(MONEY11_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 11; }
				@Override
        public String toDiscoveryString() {
					return "money(11)";
				}

			},
			MONEY12(MONEY12_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 12; }
				@Override
        public String toDiscoveryString() {
					return "money(12)";
				}

			},
			MONEY13(MONEY13_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 13; }
				@Override
        public String toDiscoveryString() {
					return "money(13)";
				}

			},
			MONEY14(MONEY14_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 14; }
				@Override
        public String toDiscoveryString() {
					return "money(14)";
				}

			},
			MONEY15(MONEY15_T) {
				@Override
				public boolean isMoneyType() { return true; }
				@Override
				public int getPrecision ( ) { return 15; }
				@Override
        public String toDiscoveryString() {
					return "money(15)";
				}

			},

			STRING(STRING_T) { },
			DATE(DATE_T) { },
			TIMESTAMP(TIMESTAMP_T) { },
			BIGDATETIME(BIGDATETIME_T) { },
			INTERVAL(INTERVAL_T) { },
			BINARY(BINARY_T) { },
			TIME(TIME_T) { },

			/**
			 * Starts with code 30 and no precision or scale; its discovery string decodes both
			 * from the current shared code, so it prints decimal(0,0) before any fixedDecimal call
			 * and decimal(10,2) after fixedDecimal(10,2).
			 */
			FIXEDDECIMAL(FIXEDDECIMAL_T) {
				@Override
        public boolean isFixedDecimalType ( ) { return true; }

				@Override
				public String toDiscoveryString() {
					return "decimal(" + getPrecision(this.intValue()) + "," + getScale(this.intValue()) + ")";
				}
			};


			private int _intValue;

			DataType(int v)
			{
				this._intValue = v;
			}

			public int intValue()
			{
				return this._intValue;
			}

			/**
			 * Maps a code to a constant: the 16- and 32-bit integer codes both give INTEGER, whose
			 * own code is 1, and MONEY_T gives MONEY. NULL_T, OBJECT_T and unlisted codes throw
			 * IllegalArgumentException. Code 30 has no label and reaches the default branch along
			 * with every packed decimal code: 164382, from fixedDecimal(10,2), has low byte 30 and
			 * returns FIXEDDECIMAL.
			 */
			public static final DataType parseInt(int i) {

				switch(i) {
					case INT16_T: return INTEGER;
					case INT32_T: return INTEGER;
					case INT64_T: return LONG;
					case DOUBLE_T: return DOUBLE;
					case STRING_T: return STRING;
					case DATE_T: return DATE;
					case TIMESTAMP_T: return TIMESTAMP;
					case MONEY_T: return MONEY;
					case BOOLEAN_T: return BOOLEAN;

					case MONEY01_T: return MONEY01;
					case MONEY02_T: return MONEY02;
					case MONEY03_T: return MONEY03;
					case MONEY04_T: return MONEY04;
					case MONEY05_T: return MONEY05;
					case MONEY06_T: return MONEY06;
					case MONEY07_T: return MONEY07;
					case MONEY08_T: return MONEY08;
					case MONEY09_T: return MONEY09;
					case MONEY10_T: return MONEY10;
					case MONEY11_T: return MONEY11;
					case MONEY12_T: return MONEY12;
					case MONEY13_T: return MONEY13;
					case MONEY14_T: return MONEY14;
					case MONEY15_T: return MONEY15;

					case BIGDATETIME_T: return BIGDATETIME;
					case TIME_T: return TIME;
					case BINARY_T: return BINARY;
					case INTERVAL_T: return INTERVAL;
					case NULL_T:
					case OBJECT_T:
					throw new IllegalArgumentException();
					default:
					// Fixed decimal keeps its type code in the low byte; precision and scale sit above it
					if ((i & 0xFF) == FIXEDDECIMAL_T) { return DataType.FIXEDDECIMAL; }
					else {
						throw new IllegalArgumentException();
					}
				}
			}

			public boolean	isMoneyType ( ) {
				return false;
			}

			public boolean	isFixedDecimalType ( ) {
				return false;
			}

			/**
			 * Without an argument this is the money decimal-place count, -1 for other constants;
			 * the int overloads below instead decode a packed fixed-decimal code, whichever
			 * constant they are called on.
			 */
			public int getPrecision ( ) {
				return -1;
			}

			/**
			 * Precision sits in bits 14 to 27: 164382 >> 14 is 10, which the 0x3FFF mask keeps, so
			 * precisions up to 16383 survive packing.
			 */
			public int getPrecision(int value) {
				return (value >> 14) & 0x3FFF;
			}

			/**
			 * Scale sits in bits 8 to 13: 164382 >> 8 is 642, and 642 & 0x3F is 2.
			 */
			public int getScale(int value) {
				return (value >> 8) & 0x3F;
			}

			/**
			 * Shared formatters with and without milliseconds, in the JVM default time zone;
			 * SimpleDateFormat is not thread-safe, so every method using them is static
			 * synchronized on the DataType class. Dates use only the seconds form, dropping
			 * milliseconds.
			 */
			static SimpleDateFormat m_sdf =     new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			static SimpleDateFormat m_sdf_nd =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			public static final synchronized Date parseDate(String value) throws ParseException {
				return m_sdf_nd.parse(value);
			}

			public static final synchronized String formatDate(Date value) {
				return m_sdf_nd.format(value);
			}

			/**
			 * Picks the pattern by whether the text has a dot, so timestamps with and without
			 * fractional seconds both parse; formatTimestamp always writes the fractional form.
			 */
			public static synchronized Date parseTimestamp(String value) throws ParseException {
				if (value.indexOf('.') != -1) {
					return m_sdf.parse(value);
				} else {
					return m_sdf_nd.parse(value);
				}
			}

			public static final synchronized String formatTimestamp(Date value) {
				return m_sdf.format(value);
			}

			/**
			 * Two uppercase hex digits per byte: bytes 0x0A and 0xFF give 0AFF, and an empty array
			 * gives an empty string.
			 */
			public static final String hexEncodeBinary(byte []value) {
				return new String(Hex.encodeHex(value)).toUpperCase();
			}

			/**
			 * Either letter case decodes; an odd-length or non-hex string makes commons-codec
			 * throw DecoderException, which is rethrown as IllegalArgumentException carrying the
			 * odd-length message in both cases.
			 */
			public static final byte[] hexDecodeBinary(String value) {
				try {
					return Hex.decodeHex(value.toCharArray());
				} catch (DecoderException e) {
					throw new IllegalArgumentException ("Invalid number of characters in string");
				}
			}

			/**
			 * Case-insensitive match against six spellings; anything else, including false, no or
			 * an empty string, gives false, and null throws NullPointerException.
			 */
			public static final boolean parseBoolean(String value) {
				//Parse frequent combinations of strings that indicate true.
				if (0 == "true".compareToIgnoreCase(value)) return true;
				if (0 == "yes".compareToIgnoreCase(value)) return true;
				if (0 == "on".compareToIgnoreCase(value)) return true;
				if (0 == "t".compareToIgnoreCase(value)) return true;
				if (0 == "y".compareToIgnoreCase(value)) return true;
				if (0 == "1".compareToIgnoreCase(value)) return true;
				return false;
			}

			public String toDiscoveryString() {
				return this.toString().toLowerCase();
			}

			/**
			 * Case-insensitive inverse of toDiscoveryString: null gives null, float gives DOUBLE,
			 * and any name not handled below must equal a constant name, or valueOf throws
			 * IllegalArgumentException.
			 */
			public static final DataType fromString(String s) {
				if (s == null )  { return null; }
				String us = s.toUpperCase();
				// Decimal text needs two digit groups in parentheses separated by a bare comma, so
				// decimal(10,2) parses but decimal(10, 2) or plain decimal throws
				// RuntimeException; a successful parse also resets the shared FIXEDDECIMAL code.
				if (us.startsWith("DECIMAL")) {
					Pattern p = Pattern.compile(".*\\((\\d+),(\\d+)\\)");
					Matcher m = p.matcher(us);
					if (m.matches()) {
						return fixedDecimal(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
					} else {
						throw new RuntimeException("Unable to parse " + us);
					}
				}
				if (us.equals("FLOAT")) { return DataType.DOUBLE; }

				//We need to convert money(x) to matching DataType.MONEYxx
				if (us.startsWith("MONEY")) {
					// money(4) becomes MONEY04 and money(12) becomes MONEY12 by padding to two
					// digits, and bare money stays MONEY; a longer form without parentheses, such
					// as money04, makes substring throw StringIndexOutOfBoundsException.
					if (us.length() > 5) {
						//money05
						String num = us.substring(us.indexOf('(') + 1, us.indexOf(')'));
						if (num.length() < 2) {
							num = "0" + num;
						}
						us = "MONEY" + num;
					}
				}
				DataType dt = DataType.valueOf(us);
				return dt;
			}

			/**
			 * Returns the single FIXEDDECIMAL constant after overwriting its code, so every holder
			 * of FIXEDDECIMAL sees the newest pair; a caller needing several shapes must copy
			 * intValue before the next call, as the first Schema constructor does.
			 */
			public static final DataType fixedDecimal ( int precision, int scale ){

				// Construct a value that has FIXEDDECIMAL and compose in precision and size 
				DataType dt = DataType.FIXEDDECIMAL;
				dt._intValue = (int) FIXEDDECIMAL_T;
				// For (10,2) the code starts at 30, and precision 10 << 14 adds 163840, giving
				// 163870; the next line clears bits 8 to 13 and adds 2 << 8, giving 164382. Inputs
				// are masked, not checked: a precision above 16383 wraps, and a scale of 64
				// becomes 0.
				dt._intValue = dt._intValue & 0x3FFF | (precision & 0x3FFF) << 14;
				dt._intValue = dt._intValue & 0xFFFC0FF | (scale & 0x3F) << 8;
				return dt;
			}

		}
}
