/*
 * Two public static int arrays of fixed values: three in cardAttrs and eleven in themeAttrs.
 */
package g.app.gl.home;

public final class ThemeAttrs {
   public static final int[] cardAttrs = new int[]{2130968576, 2130968577, 2130968578};
   public static final int[] themeAttrs = new int[]{2130968861, 2130968864, 2130968968, 2130968977, 2130969166, 2130969178, 2130969424, 2130969431, 2130969496, 2130969509, 2130969520};
}
