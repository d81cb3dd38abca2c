package ai.timefold.solver.enterprise.core.multithreaded;

/**
 * Tells the phase whether foraging for a step ended normally or cut the phase short.
 */
enum ForageStatus {
    /** The phase is configured and pre-empted. */
    PHASE_TERMINATION(true),
    /** At least one of the evaluator operations has picked a move. */
    EARLY_PICK(false),
    /** The phase's execution has been interrupted: it could not complete its step. */
    INTERRUPTION(true),
    /** The phase has completed its step, it can move on to the next one. */
    CONTINUE(false),
    /** For some reason, there was no operation found that would be suitable to step-forage. */
    NO_RESULT(false);

    /**
     * True only for PHASE_TERMINATION and INTERRUPTION; an early pick or no result does not end
     * the phase.
     */
    private final boolean prematureTermination;

    ForageStatus(boolean prematureTermination) {
        this.prematureTermination = prematureTermination;
    }

    public boolean isPrematureTermination() {
        return prematureTermination;
    }

}
