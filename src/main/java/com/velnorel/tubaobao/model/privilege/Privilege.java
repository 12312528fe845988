/*
 * Immutable description of one privilege: a numeric code, a name, an access-right int, an entity
 * name, which of the five PrivilegeDepth levels it may take, and an optional kind. Instances can
 * only be built inside this package. getBaseDepth turns the allowed-depth flags into the lowest
 * allowed level.
 */
package com.velnorel.tubaobao.model.privilege;

public final class Privilege {
	private final int _code;
	private final String _name;
	private final int _accessRight;
	private final boolean _canBeNone;
	private final boolean _canBeBasic;
	private final boolean _canBeLocal;
	private final boolean _canBeDeep;
	private final boolean _canBeGlobal;
	private final String _entity;

	private final int _kind;

	Privilege(int code, String name, int accessRight, String entity,
			boolean canBeNone, boolean canBeBasic, boolean canBeLocal,
			boolean canBeDeep, boolean canBeGlobal, int... kinds)
			throws IllegalArgumentException {
		// At least one depth flag must be true; if all five are false, an IllegalArgumentException
		// with no message is thrown.
		if (!(canBeNone || canBeBasic || canBeLocal || canBeDeep || canBeGlobal)) {
			throw new IllegalArgumentException();
		}
		this._code = code;
		this._name = name;
		this._accessRight = accessRight;
		this._canBeNone = canBeNone;
		this._canBeBasic = canBeBasic;
		this._canBeLocal = canBeLocal;
		this._canBeDeep = canBeDeep;
		this._canBeGlobal = canBeGlobal;
		this._entity = entity;
		// Only the first vararg is kept: kinds (3, 5) gives 3, and no kinds gives -1.
		if (kinds.length > 0) {
			this._kind = kinds[0];
		} else {
			this._kind = -1;
		}
	}

	public int getCode() {
		return _code;
	}

	public String getName() {
		return _name;
	}

	public int getAccessRight() {
		return _accessRight;
	}

	public boolean canBeNone() {
		return _canBeNone;
	}

	public boolean canBeBasic() {
		return _canBeBasic;
	}

	public boolean canBeLocal() {
		return _canBeLocal;
	}

	public boolean canBeDeep() {
		return _canBeDeep;
	}

	public boolean canBeGlobal() {
		return _canBeGlobal;
	}

	public int getKind() {
		return _kind;
	}

	@Override
	public String toString() {
		return "Privilege: " + getName() + "(" + getCode() + ")";
	}

	public String getEntity() {
		return _entity;
	}

	/**
	 * Tests the flags from NONE upward and returns the first one set; for example, only canBeLocal
	 * and canBeDeep true gives LOCAL, 2.
	 */
	public int getBaseDepth() {
		int baseDepth;
		if (canBeNone()) {
			baseDepth = PrivilegeDepth.NONE;
		} else if (canBeBasic()) {
			baseDepth = PrivilegeDepth.BASIC;
		} else if (canBeLocal()) {
			baseDepth = PrivilegeDepth.LOCAL;
		} else if (canBeDeep()) {
			baseDepth = PrivilegeDepth.DEEP;
		} else if (canBeGlobal()) {
			baseDepth = PrivilegeDepth.GLOBAL;
		} else
			baseDepth = -1;
		return baseDepth;
	}
}
