package dev.ralvilia.ir

/**
 * Guided remote discovery.
 *
 * It narrows to an appliance type, a brand and a profile. The profile's POWER
 * command is transmitted before the user confirms the match; a "No" moves on to
 * the next candidate profile.
 */
class RemoteWizard(
    private val profiles: List<RemoteProfile>,
    private val catalogBrandsByDevice: Map<String, List<String>> = emptyMap(),
) {
    /**
     * A flat brand list counts as TV brands only. An empty list gives no catalog brands.
     */
    constructor(profiles: List<RemoteProfile>, catalogBrands: List<String>) :
        this(profiles, if (catalogBrands.isEmpty()) emptyMap() else mapOf("TV" to catalogBrands))

    enum class Step { DEVICE, BRAND, PROFILE, POWER_TEST, EXHAUSTED, FINISHED }

    /**
     * What [chooseBrand] led to: candidates to try, or none for this brand (the step is then
     * EXHAUSTED), told apart by whether the device has any other brand left to try.
     */
    enum class BrandChoice { Selected, AllCandidatesTried, AllBrandsTried }

    var step: Step = Step.DEVICE; private set
    var device: String? = null; private set
    var brand: String? = null; private set
    private var catalogProfiles: List<RemoteProfile> = emptyList()
    var index: Int = 0; private set
    private var tested = false

    val devices: List<String>
        get() = ApplianceTypes.all

    val brands: List<String>
        get() = (profiles.filter { it.deviceType == device }.map { it.brand } +
            (catalogBrandsByDevice[device].orEmpty())).distinct().sorted()

    /**
     * Only profiles with a POWER button qualify, because the test step sends POWER.
     */
    val candidates: List<RemoteProfile>
        get() = (profiles + catalogProfiles)
            .filter { it.deviceType == device && it.brand == brand && "POWER" in it.buttons }

    val candidate: RemoteProfile?
        get() = candidates.getOrNull(index)

    val canConfirm: Boolean get() = tested

    fun chooseDevice(value: String) {
        require(step == Step.DEVICE && value in devices)
        device = value
        brand = null
        // Catalog profiles belong to one brand, so they are dropped whenever the device changes.
        catalogProfiles = emptyList()
        step = Step.BRAND
    }

    fun chooseBrand(value: String, loaded: List<RemoteProfile> = emptyList()): BrandChoice {
        require(step == Step.BRAND && value in brands)
        // Loaded profiles must match the chosen device and brand, or the call fails.
        require(loaded.all { it.deviceType == device && it.brand == value })
        catalogProfiles = loaded
        brand = value
        // This runs after brand is set, because candidates filters on it.
        step = if (candidates.isEmpty()) Step.EXHAUSTED else Step.PROFILE
        return when {
            step == Step.PROFILE -> BrandChoice.Selected
            brands.size > 1 -> BrandChoice.AllCandidatesTried
            else -> BrandChoice.AllBrandsTried
        }
    }

    /** False, leaving the wizard as it was, when the step or [index] no longer fits (a stale tap). */
    fun chooseProfile(index: Int): Boolean {
        if (step != Step.PROFILE || index !in candidates.indices) return false
        this.index = index
        tested = false
        step = Step.POWER_TEST
        return true
    }

    /** The device type a profile file import should be made for, once a device is chosen. */
    fun importDeviceType(): String? = device

    fun test(transmit: (RemoteProfile) -> SendResult): SendResult {
        check(step == Step.POWER_TEST)
        val result = transmit(checkNotNull(candidate))
        // Any result but SENT leaves confirmation blocked, since no signal reached the appliance.
        tested = result == SendResult.SENT
        return result
    }

    /** Returns the confirmed profile on "Yes", null otherwise. */
    fun respond(confirmed: Boolean): RemoteProfile? {
        check(step == Step.POWER_TEST && tested)
        tested = false
        if (confirmed) {
            step = Step.FINISHED
            return candidate
        }
        // On "No" the step stays POWER_TEST, but the next candidate must be tested before another
        // answer.
        index++
        if (candidate == null) step = Step.EXHAUSTED
        return null
    }

    fun back() {
        tested = false
        step = when (step) {
            Step.BRAND -> Step.DEVICE
            Step.PROFILE -> Step.BRAND
            Step.POWER_TEST, Step.EXHAUSTED -> if (candidates.isEmpty()) Step.BRAND else Step.PROFILE
            else -> step
        }
    }
}
