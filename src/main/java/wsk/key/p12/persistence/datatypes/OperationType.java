/*
 * ORMLite persister for Operation fields. ORMLite reaches the one instance through getSingleton.
 * Writing stores the operation's getId() as a string, and reading never builds an operation again.
 */
package wsk.key.p12.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import wsk.key.p12.operation.Operation;

/**
 * Stores a field of type Operation as the operation's id (VARCHAR). Operations live only in the
 * running process, so a stored id reads back as null.
 */
public class OperationType extends StringType {

	/**
	 * ORMLite looks up custom persisters through a static getSingleton; the private constructor
	 * keeps this the only instance.
	 */
	private static final OperationType _singleton = new OperationType();

	public static OperationType getSingleton() {
		return _singleton;
	}

	private OperationType() {
		super(SqlType.STRING, new Class<?>[] { Operation.class });
	}

	@Override
	public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
		// A null field stays NULL in the column.
		return javaObject == null ? null : ((Operation<?>) javaObject).getId();
	}

	@Override
	public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) {
		// Always null, whatever the column holds.
		return null;
	}
}
