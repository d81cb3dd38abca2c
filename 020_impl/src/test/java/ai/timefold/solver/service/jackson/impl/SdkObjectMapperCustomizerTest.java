/*
 * Checks what SdkObjectMapperCustomizer adds to a mapper that already has JavaTimeModule: null
 * fields are left out, Duration and OffsetDateTime are written as ISO-8601 text, and unknown
 * properties fail reading.
 */
package ai.timefold.solver.service.jackson.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.Duration;
import java.time.OffsetDateTime;

import org.junit.jupiter.api.Test;

class SdkObjectMapperCustomizerTest {

    record Shift(String employee, Duration length, OffsetDateTime start) {
    }

    @Test
    void nullsAreLeftOutTimesAreIsoWithTheirOffsetAndUnknownPropertiesFail() throws Exception {
        var mapper = new ObjectMapper().registerModule(new JavaTimeModule());
        new SdkObjectMapperCustomizer().customize(mapper);
        // 90_700 ms is 90.7 s, written as PT1M30.7S.
        var shift = new Shift(null, Duration.ofMillis(90_700), OffsetDateTime.parse("2026-03-01T08:00:00+02:00"));

        var json = mapper.writeValueAsString(shift);
        assertThat(json).isEqualTo("{\"length\":\"PT1M30.7S\",\"start\":\"2026-03-01T08:00:00+02:00\"}");
        // OffsetDateTime equality includes the offset, so this passes only if reading keeps +02:00
        // rather than moving the time to UTC.
        assertThat(mapper.readValue(json, Shift.class)).isEqualTo(shift);
        assertThatThrownBy(() -> mapper.readValue("{\"room\":\"A\"}", Shift.class))
                .isInstanceOf(UnrecognizedPropertyException.class);
    }
}
