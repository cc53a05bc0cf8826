/*
 * ViewLauncher calls it at most once per launch, with ViewActivity's code 0, 1 or 2 and an
 * optional bundle.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the result of a view started with ViewLauncher.startForResult.
 */
public interface ActivityResultListener {
    void onActivityResult(int resultCode, Intent intent, Bundle bundle);
}
