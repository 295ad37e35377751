package classes;

/**
 * The countries offered by the home and search screens: country1 holds the names and country2
 * the codes at the same index. Entry 0 is the "all countries" row, whose code is "".
 */
public class Arrays {

    public static String[] country1 = { "ALL", "Germany", "France", "United Kingdom", "United States" };
    public static String[] country2 = { "", "DE", "FR", "GB", "US" };
}
