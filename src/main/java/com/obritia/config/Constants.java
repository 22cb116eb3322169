/*
 * Holds application-wide key strings and fixed lookup tables, each filled once in a static
 * initializer when the class is first used. The currency tables turn ISO 4217 numeric codes into
 * alphabetic ones and back, and give alphabetic codes a decimal exponent. The service, activation
 * and bill tables turn codes from transaction data into display labels, with separate French and
 * English versions where both exist. Every table except subsidiaries is wrapped as unmodifiable,
 * so calling put on them throws UnsupportedOperationException.
 */
package com.obritia.config;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Constants {

    public static final String ProjectKey = "project";
    public static final String MerchantId = "merchantId";
    public static final String TerminalId = "terminalId";
    public static final String TerminalLocalConfigVersion = "terminalLocalConfigVersion";
    /**
     * The page size is kept as the string "50", so numeric use needs Integer.parseInt.
     */
    public static final String pageSize = "50";

    public static final String SessionPREFERENCES = "SessionPrefs" ;

    public static final String RememberMePREFERENCES = "RememberMePrefs" ;


    public static final String first_nameKey = "first_name";
    public static final String last_nameKey = "last_name";
    public static final String phone_numberKey = "phone_number";
    public static final String is_supKey = "is_sup";
    public static final String bankKey = "bank";
    public static final String emailKey = "email";



    /**
     * A LinkedHashMap keeps insertion order, so iteration yields BANQUE to COUNTRY first, then
     * BICIS to SN through BICIGUI to GN. Unlike the other tables it is not wrapped and stays
     * modifiable.
     */
    public final static LinkedHashMap<String, String> subsidiaries= new LinkedHashMap<String, String>(); static {
        subsidiaries.put("BANQUE","COUNTRY");
        subsidiaries.put("BICIS","SN");
        subsidiaries.put("BICICI","CI");
        subsidiaries.put("BICIM","ML");
        subsidiaries.put("BICIAB","BF");
        subsidiaries.put("BICIGUI","GN");
    }

    public static final Map<String, String> currency ;
    static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("950", "XAF");
        aMap.put("952", "XOF");
        aMap.put("108", "BIF");
        aMap.put("788", "TND");
        aMap.put("504", "MAD");
        aMap.put("400", "JOD");
        aMap.put("971", "AFN");
        aMap.put("008", "ALL");
        aMap.put("012", "DZD");
        aMap.put("840", "USD");
        aMap.put("978", "EUR");
        aMap.put("973", "AOA");
        aMap.put("951", "XCD");
        aMap.put("032", "ARS");
        aMap.put("051", "AMD");
        aMap.put("533", "AWG");
        aMap.put("036", "AUD");
        aMap.put("944", "AZN");
        aMap.put("044", "BSD");
        aMap.put("048", "BHD");
        aMap.put("050", "BDT");
        aMap.put("052", "BBD");
        aMap.put("974", "BYR");
        aMap.put("404", "KES");
        currency = Collections.unmodifiableMap(aMap);
    }

    public static final Map<String, String> currency2code ;
    static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("XAF", "950");
        aMap.put("XOF", "952");
        aMap.put("BIF", "108");
        aMap.put("TND", "788");
        aMap.put("MAD", "504");
        aMap.put("JOD", "400");
        aMap.put("AFN", "971");
        aMap.put("ALL", "008");
        aMap.put("DZD", "012");
        aMap.put("USD", "840");
        aMap.put("EUR", "978");
        aMap.put("AOA", "973");
        aMap.put("XCD", "951");
        aMap.put("ARS", "032");
        aMap.put("AMD", "051");
        aMap.put("AWG", "533");
        aMap.put("KES", "404");
        aMap.put("AUD", "036");
        aMap.put("AZN", "944");
        aMap.put("BSD", "044");
        aMap.put("BHD", "048");
        aMap.put("BDT", "050");
        aMap.put("BBD", "052");
        aMap.put("BYR", "974");
        currency2code = Collections.unmodifiableMap(aMap);
    }

    public static final Map<String, Integer> currency2exponent ;
    static {
        Map<String, Integer> aMap = new HashMap<String, Integer>();
        aMap.put("XAF", 0);
        aMap.put("XOF", 0);
        aMap.put("BIF", 0);
        aMap.put("TND", 3);
        aMap.put("MAD", 2);
        aMap.put("JOD", 3);
        aMap.put("ALL", 2);
        aMap.put("DZD", 2);
        aMap.put("USD", 2);
        aMap.put("EUR", 2);
        aMap.put("AOA", 2);
        aMap.put("XCD", 2);
        aMap.put("ARS", 2);
        aMap.put("AMD", 2);
        aMap.put("AWG", 2);
        aMap.put("KES", 2);
        currency2exponent = Collections.unmodifiableMap(aMap);
    }


    public static final Map<String, String> serviceen ;
    static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("252", "MONEY TRANSFER SEND");
        aMap.put("253", "MONEY TRANSFER RECEIVE");
        aMap.put("533", "MWALLET RELOAD");
        aMap.put("17", "CASH_ADVANCE");
        aMap.put("002", "PURCHASE");
        aMap.put("20", "CREDIT");
        aMap.put("289", "PREAUTHORIZATION");
        aMap.put("291", "REVERSAL");
        aMap.put("292", "COMPLETION");
        aMap.put("293", "REVERSAL_COMPL");
        aMap.put("402", "FUEL");
        aMap.put("001", "WITHDRAWAL");
        aMap.put("039", "RELOAD");
        aMap.put("466", "RELOAD");
        aMap.put("50", "BILL PAYMENT");
        aMap.put("257", "BILL PAYMENT");
        aMap.put("262", "DEVICE RENTAL");
        serviceen = Collections.unmodifiableMap(aMap);
    }
    public static final Map<String, String> servicefr ;
    static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("252", "MONEY TRANSFER SEND");
        aMap.put("253", "MONEY TRANSFER RECEIVE");
        aMap.put("533", "RECHARGE MWALLET");
        aMap.put("17", "CASH_ADVANCE");
        aMap.put("002", "PAIEMENT");
        aMap.put("20", "CREDIT");
        aMap.put("289", "PREAUTHORIZATION");
        aMap.put("291", "ANN_ACHAT");
        aMap.put("292", "AUTH_COMPL");
        aMap.put("293", "ANN_COMPL");
        aMap.put("402", "CARBURANT");
        aMap.put("001", "RETRAIT");
        aMap.put("039", "RECHARGE");
        aMap.put("466", "RECHARGE");
        aMap.put("50", "FACTURE");
        aMap.put("257", "FACTURE");
        aMap.put("262", "ABONNEMENT MENSUEL");
        servicefr = Collections.unmodifiableMap(aMap);
    }

    public static final Map<String, String> act_statusfr ;
    static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("002", "Désactivée");
        aMap.put("001", "Activée");
        act_statusfr = Collections.unmodifiableMap(aMap);
    }

    public static final Map<String, String> act_statusen ;
    static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("002", "Deactivated");
        aMap.put("001", "Activated");
        act_statusen = Collections.unmodifiableMap(aMap);
    }

    public static final Map<String, String> bill_status ;
    static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("1", "Negative");
        aMap.put("2", "Non payée");
        aMap.put("3", "Partiellement payée");
        aMap.put("4", "Payée");
        bill_status = Collections.unmodifiableMap(aMap);
    }

    public static final Map<String, String> FirebaseErrMsgfr;
    static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("this email address is already in use by another account.", "cette adresse e-mail est déjà utilisée par un autre compte.");
        aMap.put("There is no user record corresponding to this identifier. The user may have been deleted.", "Il n'y a pas d'enregistrement d'utilisateur correspondant à cet identifiant. L'utilisateur peut avoir été supprimé.");
        aMap.put("The password is invalid or the user does not have a password.", "Le mot de passe est invalide ou l'utilisateur n'a pas de mot de passe.");
        FirebaseErrMsgfr = Collections.unmodifiableMap(aMap);
    }

    public static final Map<String, String> TranzwayErrMsgfr;
    static {
        Map<String, String> aMap = new HashMap<String, String>();
        aMap.put("this email address is already in use by another account.", "cette adresse e-mail est déjà utilisée par un autre compte.");
        TranzwayErrMsgfr = Collections.unmodifiableMap(aMap);
    }
}
