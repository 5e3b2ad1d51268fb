/*
 * Normalizes North American phone numbers to a +1 form, checks numbers against that form, and maps
 * an area code to a US state name. normalize strips everything but digits, * and #, drops one
 * leading 1, cuts the rest to ten characters and prefixes +1. isValidPhoneNumber accepts a number
 * only when that result is +1 followed by exactly ten digits. getState takes its area code from
 * the string returned by Format.phoneNumber rather than from normalize, and looks it up in
 * AREA_CODE_MAP, a fixed table keyed by three-digit strings.
 */
package com.tornetor.util;

import java.util.HashMap;

public class PhoneNumberUtils {
    /**
     * Returns null for null. Example: 1 (415) 555-0100 strips to 14155550100, loses its leading 1
     * to give 4155550100, and returns +14155550100. Empty or digit-free input returns just +1.
     */
    public static String normalize(String str) {
        if (str == null) return str;

        // * and # survive the strip, so they can reach the result and then fail the ten-digit
        // check in isValidPhoneNumber.
        String toReturn = str.replaceAll("[^0-9*#]", "");
        // Only one leading 1 is removed: 11234567890 becomes 1234567890 and keeps its second 1.
        if (toReturn.length() > 0 && toReturn.charAt(0) == '1') {
            toReturn = toReturn.substring(1);
        }
        // Extra characters are cut from the end, so 415555010099 becomes 4155550100 and still
        // validates.
        if (toReturn.length() > 10) toReturn = toReturn.substring(0, 10);

        toReturn = "+1" + toReturn;

        return toReturn;
    }

    public static boolean isValidPhoneNumber(String number) {
        if (number == null) return false;
        // Validity is judged on the normalized form, so short input fails (555-0100 gives
        // +15550100, only seven digits) while long input is truncated first and can pass.
        String e164Digits = normalize(number);
        // The pattern needs the literal plus, a 1 and exactly ten digits, with nothing before or
        // after.
        return e164Digits.matches("\\+1[0-9]{10}");
    }

    public static String getState(String number) {
        // Returned when Format.phoneNumber gives -- or when the extracted code is not a key of the
        // map.
        String areaState = "[Unknown]";
        String areaCode;

        String formattedNumber = Format.phoneNumber(number);
        if (!formattedNumber.equals("--")) {
            // The three characters after the first character of the formatted string are used as
            // the code and must equal a key exactly; no further cleanup is applied.
            areaCode = formattedNumber.substring(1, 4);
            areaState = AREA_CODE_MAP.containsKey(areaCode) ? AREA_CODE_MAP.get(areaCode) : areaState;
        }

        return areaState;
    }

    /**
     * Built as an anonymous HashMap subclass whose instance initializer runs the put calls once,
     * when the class is initialized; the raw type is assigned to HashMap<String, String>. The
     * field is public and the map can be changed, so any put or remove by a caller alters every
     * later getState result.
     */
    public static final HashMap<String, String> AREA_CODE_MAP = new HashMap(){{
        // Keys are three-digit strings and values are full state names; entries are grouped by
        // state, and a state with several codes has one key for each, all sharing the same value.
        put("205","Alabama");
        put("251","Alabama");
        put("256","Alabama");
        put("334","Alabama");
        // Lookups are exact string matches, so 907 matches here but a code with padding or extra
        // characters falls through to [Unknown].
        put("907","Alaska");
        put("480","Arizona");
        put("520","Arizona");
        put("602","Arizona");
        put("623","Arizona");
        put("928","Arizona");
        put("501","Arkansas");
        put("870","Arkansas");
        // California's run of 25 keys is the longest in the table; getState returns the same
        // California string for each of them.
        put("209","California");
        put("213","California");
        put("310","California");
        put("323","California");
        put("408","California");
        put("415","California");
        put("510","California");
        put("530","California");
        put("559","California");
        put("562","California");
        put("619","California");
        put("626","California");
        put("650","California");
        put("661","California");
        put("707","California");
        put("714","California");
        put("760","California");
        put("805","California");
        put("818","California");
        put("831","California");
        put("858","California");
        put("909","California");
        put("916","California");
        put("925","California");
        put("949","California");
        put("303","Colorado");
        put("719","Colorado");
        put("720","Colorado");
        put("970","Colorado");
        put("203","Connecticut");
        put("860","Connecticut");
        put("302","Delaware");
        // Florida has 16 keys; as elsewhere, codes not listed for a state return [Unknown] rather
        // than a guess from neighbouring codes.
        put("305","Florida");
        put("321","Florida");
        put("352","Florida");
        put("386","Florida");
        put("407","Florida");
        put("561","Florida");
        put("727","Florida");
        put("754","Florida");
        put("772","Florida");
        put("786","Florida");
        put("813","Florida");
        put("850","Florida");
        put("863","Florida");
        put("904","Florida");
        put("941","Florida");
        put("954","Florida");
        put("229","Georgia");
        put("404","Georgia");
        put("478","Georgia");
        put("678","Georgia");
        put("706","Georgia");
        put("770","Georgia");
        put("912","Georgia");
        put("808","Hawaii");
        put("208","Idaho");
        put("217","Illinois");
        put("309","Illinois");
        put("312","Illinois");
        put("618","Illinois");
        put("630","Illinois");
        put("708","Illinois");
        put("773","Illinois");
        put("815","Illinois");
        put("847","Illinois");
        put("219","Indiana");
        put("260","Indiana");
        put("317","Indiana");
        put("574","Indiana");
        put("765","Indiana");
        put("812","Indiana");
        put("319","Iowa");
        put("515","Iowa");
        put("563","Iowa");
        put("641","Iowa");
        put("712","Iowa");
        put("316","Kansas");
        put("620","Kansas");
        put("785","Kansas");
        put("913","Kansas");
        put("270","Kentucky");
        put("502","Kentucky");
        put("606","Kentucky");
        put("859","Kentucky");
        put("225","Louisiana");
        put("318","Louisiana");
        put("337","Louisiana");
        put("504","Louisiana");
        put("985","Louisiana");
        put("207","Maine");
        put("240","Maryland");
        put("301","Maryland");
        put("410","Maryland");
        put("443","Maryland");
        put("339","Massachusetts");
        put("351","Massachusetts");
        put("413","Massachusetts");
        put("508","Massachusetts");
        put("617","Massachusetts");
        put("774","Massachusetts");
        put("781","Massachusetts");
        put("857","Massachusetts");
        put("978","Massachusetts");
        put("231","Michigan");
        put("248","Michigan");
        put("269","Michigan");
        put("313","Michigan");
        put("517","Michigan");
        put("586","Michigan");
        put("616","Michigan");
        put("734","Michigan");
        put("810","Michigan");
        put("906","Michigan");
        put("989","Michigan");
        put("218","Minnesota");
        put("320","Minnesota");
        put("507","Minnesota");
        put("612","Minnesota");
        put("651","Minnesota");
        put("763","Minnesota");
        put("952","Minnesota");
        put("228","Mississippi");
        put("601","Mississippi");
        put("662","Mississippi");
        put("314","Missouri");
        put("417","Missouri");
        put("573","Missouri");
        put("636","Missouri");
        put("660","Missouri");
        put("816","Missouri");
        put("406","Montana");
        put("308","Nebraska");
        put("402","Nebraska");
        put("702","Nevada");
        put("775","Nevada");
        // Multi-word names such as New Hampshire are stored with spaces, and getState returns them
        // exactly as written here.
        put("603","New Hampshire");
        put("201","New Jersey");
        put("609","New Jersey");
        put("732","New Jersey");
        put("856","New Jersey");
        put("908","New Jersey");
        put("973","New Jersey");
        put("505","New Mexico");
        put("212","New York");
        put("315","New York");
        put("347","New York");
        put("516","New York");
        put("518","New York");
        put("607","New York");
        put("631","New York");
        put("646","New York");
        put("716","New York");
        put("718","New York");
        put("845","New York");
        put("914","New York");
        put("917","New York");
        put("252","North Carolina");
        put("336","North Carolina");
        put("704","North Carolina");
        put("828","North Carolina");
        put("910","North Carolina");
        put("919","North Carolina");
        put("980","North Carolina");
        put("701","North Dakota");
        put("216","Ohio");
        put("234","Ohio");
        put("330","Ohio");
        put("419","Ohio");
        put("440","Ohio");
        put("513","Ohio");
        put("614","Ohio");
        put("740","Ohio");
        put("937","Ohio");
        put("405","Oklahoma");
        put("580","Oklahoma");
        put("918","Oklahoma");
        put("503","Oregon");
        put("541","Oregon");
        put("971","Oregon");
        put("215","Pennsylvania");
        put("267","Pennsylvania");
        put("412","Pennsylvania");
        put("484","Pennsylvania");
        put("570","Pennsylvania");
        put("610","Pennsylvania");
        put("717","Pennsylvania");
        put("724","Pennsylvania");
        put("814","Pennsylvania");
        put("878","Pennsylvania");
        put("401","Rhode Island");
        put("803","South Carolina");
        put("843","South Carolina");
        put("864","South Carolina");
        put("605","South Dakota");
        put("423","Tennessee");
        put("615","Tennessee");
        put("731","Tennessee");
        put("865","Tennessee");
        put("901","Tennessee");
        put("931","Tennessee");
        // Texas has 21 keys, the second-longest run after California.
        put("210","Texas");
        put("214","Texas");
        put("254","Texas");
        put("281","Texas");
        put("361","Texas");
        put("409","Texas");
        put("469","Texas");
        put("512","Texas");
        put("682","Texas");
        put("713","Texas");
        put("806","Texas");
        put("817","Texas");
        put("830","Texas");
        put("832","Texas");
        put("903","Texas");
        put("915","Texas");
        put("936","Texas");
        put("940","Texas");
        put("956","Texas");
        put("972","Texas");
        put("979","Texas");
        put("435","Utah");
        put("801","Utah");
        put("802","Vermont");
        put("276","Virginia");
        put("434","Virginia");
        put("540","Virginia");
        put("571","Virginia");
        put("703","Virginia");
        put("757","Virginia");
        put("804","Virginia");
        // These values name the state; the district gets its own distinct string at the end of the
        // table, so a comparison with Washington does not match it.
        put("206","Washington");
        put("253","Washington");
        put("360","Washington");
        put("425","Washington");
        put("509","Washington");
        put("304","West Virginia");
        put("262","Wisconsin");
        put("414","Wisconsin");
        put("608","Wisconsin");
        put("715","Wisconsin");
        put("920","Wisconsin");
        put("307","Wyoming");
        // Stored under its own value rather than a state name, so 202 gives Washington DC, not
        // Washington; HashMap order ignores its position after the state entries.
        put("202","Washington DC");
    }};
}
