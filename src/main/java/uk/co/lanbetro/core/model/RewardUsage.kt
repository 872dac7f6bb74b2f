/*
 * Whether a reward can be redeemed once or repeatedly.
 */
package uk.co.lanbetro.core.model

enum class RewardUsage {
    ONCE,
    UNLIMITED
}
