package unnamed;

/** The placeholder tokens of the eight transaction data fields of a server request. */
public final class TransactionFields {
	public static final String[] PLACEHOLDERS = { "%_TransactionField1_%", "%_TransactionField2_%",
			"%_TransactionField3_%", "%_TransactionField4_%", "%_TransactionField5_%", "%_TransactionField6_%",
			"%_TransactionField7_%", "%_TransactionField8_%" };
}
