package com.cydenex.datastore;

/**
 * Holder of the store-independent operation types.
 */
public final class Datastore {

	private Datastore() {
	}

	/**
	 * An update of a numeric field computed by the store from its current value.
	 */
	public static class AtomicOperation {

		public enum Operator {
			/**
			 * The symbol goes out with the field; the stored number grows by value.
			 */
			INCREMENT("+");

			private final String operand;

			Operator(String operand) {
				this.operand = operand;
			}
		}

		private final String field;
		private final Operator operator;
		private final Number value;

		/**
		 * Nothing is checked here; a null operator makes getOperand() throw NullPointerException.
		 */
		public AtomicOperation(String field, Operator operator, Number value) {
			this.field = field;
			this.operator = operator;
			this.value = value;
		}

		public String getField() {
			return field;
		}

		/** The operator's symbol, sent after the field name and applied in SQL. */
		public String getOperand() {
			return operator.operand;
		}

		public Number getValue() {
			return value;
		}
	}
}
