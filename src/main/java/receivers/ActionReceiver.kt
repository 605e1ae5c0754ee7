package receivers

import android.content.BroadcastReceiver

/** A receiver that b_2 registers for action broadcasts; what it does with them is its subclass's. */
abstract class ActionReceiver : BroadcastReceiver()
