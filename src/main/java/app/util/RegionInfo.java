/*
 * Maps a region code to the app's display name, share link and support contact. Each method
 * switches on the literal "se", so as written each returns its "se" entry. Another key would pick
 * its own case, and any key not listed falls to default.
 */
package app.util;

public class RegionInfo {
    /**
     * Has no case for "it", so that key would fall through to the generic name in default.
     */
    public static String getAppName() {
        // toLowerCase makes the match case-insensitive, so a key such as "SE" selects the same
        // case.
        switch ("se".toLowerCase()) {
            case "br":
                return "Sample Listings Brazil";
            case "uk":
                return "Sample Listings United Kingdom";
            case "es":
                return "Sample Listings Spain";
            case "fs":
                return "Sample Listings Satellite";
            case "fr":
                return "Sample Listings France";
            case "pt":
                return "Sample Listings Portugal";
            case "at":
                return "Sample Listings Austria";
            case "de":
                return "Sample Listings Germany";
            case "se":
                return "Sample Listings Sweden";
            case "fi":
                return "Sample Listings Finland";
            case "pl":
                return "Sample Listings Poland";
            case "dk":
                return "Sample Listings Denmark";
            case "be":
                return "Sample Listings Belgium";
            case "ch":
                return "Sample Listings Switzerland";
            case "no":
                return "Sample Listings Norway";
            case "nl":
                return "Sample Listings Netherlands";
            default:
                return "Sample Listings";
        }
    }

    /**
     * Entries are either short regional share links or store listings with campaign parameters.
     * The "it" case returns the same link as default, so the two give the same result.
     */
    public static String getShareUrl() {
        switch ("se".toLowerCase()) {
            case "br":
                return "https://play.google.com/store/apps/details?id=com.example.listings.br&utm_campaign=app&utm_medium=share_link&utm_source=TVGuideBR";
            case "it":
                return "https://links.example/default";
            case "uk":
                return "https://links.example/uk";
            case "es":
                return "https://play.google.com/store/apps/details?id=com.example.listings.es2&utm_campaign=app&utm_medium=share_link&utm_source=TVGuideES2";
            case "fs":
                return "https://play.google.com/store/apps/details?id=com.example.listings.fs&utm_campaign=app&utm_medium=share_link&utm_source=TVGuideBE";
            case "fr":
                return "https://links.example/fr";
            case "pt":
                return "https://links.example/pt";
            case "at":
                return "https://links.example/at";
            case "de":
                return "https://links.example/de";
            case "se":
                return "https://links.example/se";
            case "fi":
                return "https://links.example/fi";
            case "pl":
                return "https://links.example/pl";
            case "dk":
                return "https://links.example/dk";
            case "be":
                return "https://play.google.com/store/apps/details?id=com.example.listings.be&utm_campaign=app&utm_medium=share_link&utm_source=TVGuideBE";
            case "ch":
                return "https://links.example/ch";
            case "no":
                return "https://links.example/no";
            case "nl":
                return "https://play.google.com/store/apps/details?id=com.example.listings.nl&utm_campaign=app&utm_medium=share_link&utm_source=TVGuideNL";
            default:
                return "https://links.example/default";
        }
    }

    /**
     * "uk" and "fs" share one case and one address. Several regions, among them "br", "fr", "pt",
     * "pl", "be" and "nl", return the same generic address as default, so adding a region without
     * its own address needs no new case.
     */
    public static String getContactEmail() {
        switch ("se".toLowerCase()) {
            case "br":
                return "support@mail.example";
            case "it":
                return "support.italy@mail.example";
            case "es":
                return "support.spain@mail.example";
            case "uk":
            case "fs":
                return "support.britain@mail.example";
            case "fr":
                return "support@mail.example";
            case "pt":
                return "support@mail.example";
            case "at":
                return "support.austria@mail.example";
            case "de":
                return "support.germany@mail.example";
            case "se":
                return "support.sweden@mail.example";
            case "fi":
                return "support.finland@mail.example";
            case "pl":
                return "support@mail.example";
            case "dk":
                return "support.denmark@mail.example";
            case "be":
                return "support@mail.example";
            case "ch":
                return "support.switzerland@mail.example";
            case "no":
                return "support.norway@mail.example";
            case "nl":
                return "support@mail.example";
            default:
                return "support@mail.example";
        }
    }
}
