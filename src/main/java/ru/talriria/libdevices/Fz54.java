package ru.talriria.libdevices;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fz54 class: the names of the fiscal law's lists that documents use, and their numbers.
 * Bill types and bill payment types map to their index; item types and item payment methods
 * to their value.
 */
public final class Fz54 {
	public static final Map<String, Integer> OPEN_BILL_TYPES = numbered(0,
			"income", "income_return", "outcome", "outcome_return",
			"income_correction", "outcome_correction");

	// Cash first.
	public static final Map<String, Integer> CLOSE_BILL_PAY_TYPES = numbered(0,
			"cash", "card", "prepaid", "credit", "other");

	private static final Map<String, Integer> ITEM_TYPES = numbered(1,
			"goods", "excise", "job", "service", "gambling_bet", "gambling_prize",
			"lottery", "lottery_prize", "intellectual_property", "payment", "agent_fee",
			"composite", "other");

	private static final Map<String, Integer> ITEM_PAY_TYPES = numbered(1,
			"prepayment_full", "prepayment", "advance", "complete", "partial",
			"credit", "credit_payment");

	private Fz54() {
	}

	public static int resolveBillType(String name) {
		return resolve(OPEN_BILL_TYPES, name);
	}

	public static int resolveBillPayType(String name) {
		return resolve(CLOSE_BILL_PAY_TYPES, name);
	}

	public static int resolveItemType(String name) {
		return resolve(ITEM_TYPES, name);
	}

	public static int resolveItemPayType(String name) {
		return resolve(ITEM_PAY_TYPES, name);
	}

	// -1 for a null or unknown name.
	private static int resolve(Map<String, Integer> map, String name) {
		Integer value = (name != null) ? map.get(name) : null;
		return (value != null) ? value : -1;
	}

	// Names in order, numbered from first.
	private static Map<String, Integer> numbered(int first, String... names) {
		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		for(int i = 0; i < names.length; i++) {
			map.put(names[i], first + i);
		}
		return Collections.unmodifiableMap(map);
	}
}
