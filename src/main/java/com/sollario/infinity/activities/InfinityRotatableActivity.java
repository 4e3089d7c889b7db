package com.sollario.infinity.activities;

/**
 * An InfinityActivity that follows the device's rotation; the manifest lets it handle
 * orientation changes itself, so its TemplateFragment rebuilds for the new orientation.
 */
public class InfinityRotatableActivity extends InfinityActivity {
}
