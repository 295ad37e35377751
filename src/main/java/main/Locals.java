/*
 * Holds shared constants: a font size, JSON key names, string tags for the app's screens, and the
 * key used to verify login tokens.
 */
package main;

public class Locals {
    public static  final int FONT_SIZE = 14;
    public static  final String KEY_TITLE = "title";
    public static  final String KEY_VALUE ="value";
    public static  final String KEY_ID = "id";
    public static  final String TAG_HOME = "home";
    public static  final String TAG_HOMESEARCH = "search";
    public static final String TAG_FINISH = "finish";
    public static final String TAG_COMPANIES = "companies";
    public static  final String TAG_COMPANY_DETAIL = "detail";
    public static  final String TAG_CATEGORY_FORMS = "categoryforms";
    public static  final String TAG_FORM_DETAIL = "content";
    public static  final String TAG_COMPANY_FORMS = "companyforms";
    public static  final String TAG_PDF_DETAIL = "pdfview";
    public static  final String TAG_PDF_LIST = "pdf";
    public static  final String TAG_SUBMITTED = "submitted";
    public static  final String TAG_DRAFT = "draft";
    public static  final String TAG_CONTACT = "contact";
    public static  final String TAG_PRIVACY = "privacy";
    public static  final String TAG_EULA = "eula";
    public static  final String TAG_WORKFLOW ="workflow";
    public static  final String TAG_FORMLIST ="list";
    /**
     * LoginActivity passes this string's UTF-8 bytes as the signing key when checking the login
     * token's signature, so it has to match the key the token was signed with.
     */
    public static  final String Base64EncodeKey ="YOUR_JWT_SIGNING_KEY";
}
