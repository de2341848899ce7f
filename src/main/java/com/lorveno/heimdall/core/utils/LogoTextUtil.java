/*
 * Prints a startup banner to standard output. showText picks one of five ASCII-art templates by
 * number, fills the template's single %s slot with the given version string and prints the result.
 * The one-argument overload passes 0, which matches no case and so keeps the default template.
 * main prints template 5 as a demonstration.
 */
package com.lorveno.heimdall.core.utils;

public abstract class LogoTextUtil {

    /**
     * Each template holds exactly one %s, inside the parentheses on its last text line, and
     * showText fills it through String.format. Removing it would drop the version from the output,
     * and a second %s would throw for the missing argument. Any literal percent sign added to the
     * art must be written as %%, or format reads it as a specifier. The appended empty strings add
     * nothing; each piece ends in \n so the rows stack.
     */
    private static final String TEXT1 = "\n"+
            " .----------------.  .----------------.  .----------------.  .----------------.  .----------------.  .----------------.  .----------------. \n"+"" +
            "| .--------------. || .--------------. || .--------------. || .--------------. || .--------------. || .--------------. || .--------------. |\n"+"" +
            "| |      __      | || | _____  _____ | || |  _________   | || |  ____  ____  | || | _____  _____ | || |      __      | || |  ____  ____  | |\n"+"" +
            "| |     /  \\     | || ||_   _||_   _|| || | |  _   _  |  | || | |_   ||   _| | || ||_   _||_   _|| || |     /  \\     | || | |_  _||_  _| | |\n"+"" +
            "| |    / /\\ \\    | || |  | |    | |  | || | |_/ | | \\_|  | || |   | |__| |   | || |  | | /\\ | |  | || |    / /\\ \\    | || |   \\ \\  / /   | |\n"+"" +
            "| |   / ____ \\   | || |  | '    ' |  | || |     | |      | || |   |  __  |   | || |  | |/  \\| |  | || |   / ____ \\   | || |    \\ \\/ /    | |\n"+"" +
            "| | _/ /    \\ \\_ | || |   \\ `--' /   | || |    _| |_     | || |  _| |  | |_  | || |  |   /\\   |  | || | _/ /    \\ \\_ | || |    _|  |_    | |\n"+"" +
            "| ||____|  |____|| || |    `.__.'    | || |   |_____|    | || | |____||____| | || |  |__/  \\__|  | || ||____|  |____|| || |   |______|   | |\n"+"" +
            "| |              | || |              | || |              | || |              | || |              | || |              | || |              | |\n"+"" +
            "| '--------------' || '--------------' || '--------------' || '--------------' || '--------------' || '--------------' || '--------------' |\n"+"" +
            " '----------------'  '----------------'  '----------------'  '----------------'  '----------------'  '----------------'  '----------------' \n"+"" +
            "         :: Author: Ornel ::                                                                         :: Heimdall ::    (%s)                  \n";

    /**
     * Backslashes in the art are doubled as Java escapes, so each \\ prints as one backslash and
     * the printed rows are narrower than they look in source.
     */
    private static final String TEXT2 = "\n" +
            "     ___      __    __  .___________. __    __  ____    __    ____  ___   ____    ____ \n"+"" +
            "    /   \\    |  |  |  | |           ||  |  |  | \\   \\  /  \\  /   / /   \\  \\   \\  /   / \n"+"" +
            "   /  ^  \\   |  |  |  | `---|  |----`|  |__|  |  \\   \\/    \\/   / /  ^  \\  \\   \\/   /  \n"+"" +
            "  /  /_\\  \\  |  |  |  |     |  |     |   __   |   \\            / /  /_\\  \\  \\_    _/   \n"+"" +
            " /  _____  \\ |  `--'  |     |  |     |  |  |  |    \\    /\\    / /  _____  \\   |  |     \n"+"" +
            "/__/     \\__\\ \\______/      |__|     |__|  |__|     \\__/  \\__/ /__/     \\__\\  |__|     \n"+"" +
            "                                                                                       \n"+"" +
            "   :: Author: Ornel ::                                     :: Heimdall ::    (%s)       \n";

    /**
     * The leading "\n" starts each banner on a fresh line, and println adds one more newline after
     * the last row.
     */
    private static final String TEXT3 = "\n"+"" +
            "     _         _   _  __        __          \n"+"" +
            "    / \\  _   _| |_| |_\\ \\      / /_ _ _   _ \n" +"" +
            "   / _ \\| | | | __| '_ \\ \\ /\\ / / _` | | | |\n" +"" +
            "  / ___ \\ |_| | |_| | | \\ V  V / (_| | |_| |\n" +"" +
            " /_/   \\_\\__,_|\\__|_| |_|\\_/\\_/ \\__,_|\\__, |\n" +"" +
            "                                      |___/ \n"+"" +
            " :: Author: Ornel ::  :: Heimdall :: (%s)  \n";

    private static final String TEXT4 = "\n"+"" +
            "   ____     __    __   ________   __    __   ___       ___     ____    __      __ \n" +"" +
            "  (    )    ) )  ( (  (___  ___) (  \\  /  ) (  (       )  )   (    )   ) \\    / ( \n" +"" +
            "  / /\\ \\   ( (    ) )     ) )     \\ (__) /   \\  \\  _  /  /    / /\\ \\    \\ \\  / /  \n" +"" +
            " ( (__) )   ) )  ( (     ( (       ) __ (     \\  \\/ \\/  /    ( (__) )    \\ \\/ /   \n" +"" +
            "  )    (   ( (    ) )     ) )     ( (  ) )     )   _   (      )    (      \\  /    \n" +"" +
            " /  /\\  \\   ) \\__/ (     ( (       ) )( (      \\  ( )  /     /  /\\  \\      )(     \n" +"" +
            "/__(  )__\\  \\______/     /__\\     /_/  \\_\\      \\_/ \\_/     /__(  )__\\    /__\\    \n"+"" +
            "                                                                                  \n" +"" +
            "   :: Author: Ornel ::  ::                                 Heimdall :: (%s)        \n";


    /**
     * Embedded quotes are escaped as \" here, and this template ends with an all-blank row after
     * the version line, so it prints one more empty line than the others.
     */
    private static final String TEXT5 = "\n" +
            "      .o.                       .   oooo        oooooo   oooooo     oooo                       \n" +"" +
            "     .888.                    .o8   `888         `888.    `888.     .8'                        \n" +"" +
            "    .8\"888.     oooo  oooo  .o888oo  888 .oo.     `888.   .8888.   .8'    .oooo.   oooo    ooo \n" +"" +
            "   .8' `888.    `888  `888    888    888P\"Y88b     `888  .8'`888. .8'    `P  )88b   `88.  .8'  \n" +"" +
            "  .88ooo8888.    888   888    888    888   888      `888.8'  `888.8'      .oP\"888    `88..8'   \n" +"" +
            " .8'     `888.   888   888    888 .  888   888       `888'    `888'      d8(  888     `888'    \n" +"" +
            "o88o     o8888o  `V88V\"V8P'   \"888\" o888o o888o       `8'      `8'       `Y888\"\"8o     .8'     \n" +"" +
            "                                                                                   .o..P'      \n" +"" +
            "  :: Author: Ornel ::  ::                           Heimdall :: (%s)           `Y8P'            \n" +"" +
            "                                                                                               \n";


    /**
     * With only static members and a private constructor on an abstract class, no instance can be
     * created from outside.
     */
    private LogoTextUtil(){}

    /**
     * no selects the template. version is inserted verbatim, and a null version is printed as the
     * text "null" by %s.
     */
    public static void showText(int no, String version){
        // Any number without its own logo falls back to TEXT2
        String choose = TEXT2;

        // There is no default branch, so 0, negatives and anything above 5 leave choose at its
        // initial value.
        switch (no){
            case 1:
                choose = TEXT1;
                break;

            case 2:
                choose = TEXT2;
                break;

            case 3:
                choose = TEXT3;
                break;

            case 4:
                choose = TEXT4;
                break;

            case 5:
                choose = TEXT5;
                break;
        }

        // The formatted result replaces the local reference only, so the template constants stay
        // unchanged for later calls.
        choose = String.format(choose, version);
        // Output goes to whatever System.out points to at the time of the call.
        System.out.println(choose);
    }

    public static void showText(String version){
        showText(0, version);
    }

    /**
     * Entry point for previewing a banner by hand; it ignores its arguments and always shows
     * template 5.
     */
    public static void main( String[] args ) {
        showText(5, "1.0.1");
    }
}
