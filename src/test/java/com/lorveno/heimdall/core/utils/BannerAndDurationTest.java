/*
 * Captures standard output while the banner is printed and checks that both the given version and
 * the one main prints appear. It then checks the duration and time formatting helpers.
 */
package com.lorveno.heimdall.core.utils;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class BannerAndDurationTest {

    @Test
    void bannerShowsTheVersionAndDurationsReadWell() {
        // The real stream is kept so the finally block can restore it even if printing throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            LogoTextUtil.showText("9.9.9");
            LogoTextUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertThat(printed.toString()).contains(":: Heimdall ::    (9.9.9)", "Heimdall :: (1.0.1)");

        // 90061001 ms is 86400000 + 3600000 + 60000 + 1000 + 1: one each of day, hour, minute and
        // second, with the last millisecond dropped.
        assertThat(DateUtil.niceDuration(90_061_001L)).isEqualTo("1 days, 1 hours, 1 minutes, 1 seconds");
        // Under a day the text starts with a space, and under a second only the millis are shown.
        assertThat(DateUtil.niceDuration(61_000L)).isEqualTo(" 1 minutes, 1 seconds");
        assertThat(DateUtil.niceDuration(999L)).isEqualTo("999 millis.");
        // Only the pattern is checked, since the time shown for epoch zero depends on the time
        // zone.
        assertThat(DateUtil.formatMillis(0L)).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    }
}
