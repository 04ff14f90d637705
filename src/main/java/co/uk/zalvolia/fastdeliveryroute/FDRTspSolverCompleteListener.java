package co.uk.zalvolia.fastdeliveryroute;

/**
 * Declares one no-argument callback, onFDRTspSolverPrepared, for implementers to receive.
 */
public interface FDRTspSolverCompleteListener {
  public void onFDRTspSolverPrepared();
}
