/*
 * Declares an abstract subclass of q0_2 that adds no members.
 */
package app.sequence;

import com.google.android.gms.internal.play_billing.q0_2;

public abstract class Provider extends q0_2 {}
