/*
 * Checks AbstractScoreAnalysisService through the TestModel Service, whose solver records every
 * fetch policy it is asked for. A schedule with two overlaps yields one constraint, Overlap, at -1
 * per match and -2 in total, with a match count of 2. Matches are listed only when justifications
 * are asked for, and a model without justification support refuses such requests.
 */
package ai.timefold.solver.enterprise.service.worker.impl.analysis;

import static ai.timefold.solver.core.api.solver.ScoreAnalysisFetchPolicy.FETCH_ALL;
import static ai.timefold.solver.core.api.solver.ScoreAnalysisFetchPolicy.FETCH_MATCH_COUNT;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ai.timefold.solver.core.api.score.SimpleScore;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisConstraintDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisDetail;
import ai.timefold.solver.enterprise.service.definition.api.analysis.ScoreAnalysisMatchDetail;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Reason;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Schedule;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Service;
import ai.timefold.solver.enterprise.service.worker.impl.analysis.TestModel.Solver;

import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractScoreAnalysisServiceTest {

    private final Solver solver = new Solver();

    @Test
    void matchesAreFetchedOnlyForJustificationsAndTheDefaultJustificationIsNone() {
        var service = new Service(solver, true);

        // FETCH_ALL: both matches are listed, the first with a null justification and the second
        // with Reason shift 1.
        assertThat(service.analyze(new Schedule(2), true)).isEqualTo(new ScoreAnalysisDetail<>(SimpleScore.of(-2),
                List.of(new ScoreAnalysisConstraintDetail<>("Overlap", SimpleScore.of(-1), SimpleScore.of(-2),
                        List.of(new ScoreAnalysisMatchDetail<>(SimpleScore.of(-1), null),
                                new ScoreAnalysisMatchDetail<>(SimpleScore.of(-1), new Reason("shift 1"))),
                        2))));
        // FETCH_MATCH_COUNT: the match list is empty but the count stays 2.
        assertThat(service.analyze(new Schedule(2), false)).isEqualTo(new ScoreAnalysisDetail<>(SimpleScore.of(-2),
                List.of(new ScoreAnalysisConstraintDetail<>("Overlap", SimpleScore.of(-1), SimpleScore.of(-2),
                        List.of(), 2))));
        assertThat(solver.fetched).containsExactly(FETCH_ALL, FETCH_MATCH_COUNT);
    }

    @Test
    void justificationsAreRefusedWhenTheModelHasNone() {
        var service = new Service(solver, false);

        // Refused before any fetch, since the only recorded policy comes from the call after it.
        assertThatThrownBy(() -> service.analyze(new Schedule(1), true)).isInstanceOf(IllegalArgumentException.class)
                .hasMessage("The score analysis service does not support justifications.");
        assertThat(service.analyze(new Schedule(1), false).score()).isEqualTo(SimpleScore.of(-1));
        assertThat(solver.fetched).containsExactly(FETCH_MATCH_COUNT);
    }
}
