/*
 * Holds one array of samples, returned as the same reference it was given.
 */
package com.lorvilio.whistlenote;

class SampleBuffer {

  private final double[] samples;

  SampleBuffer(double[] samples) {
    this.samples = samples;
  }

  double[] getSamples() {
    return samples;
  }
}
