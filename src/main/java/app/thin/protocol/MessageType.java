/*
 * Maps each protocol message kind to the integer code carried on the wire and back. Every constant
 * stores its code, getCode returns it, and fromCode looks the code up in a SparseArray built once
 * in the static initializer. Codes are neither contiguous nor declared in numeric order, so a
 * constant's ordinal says nothing about its code, and lookups by code must go through the index.
 * Two codes are declared twice, and the index keeps only the earlier constant for each.
 */
package app.thin.protocol;

import android.util.SparseArray;

import java.util.EnumSet;

public enum MessageType implements CodedEnum {
    /**
     * Codes run from single bytes up to values above 0x2000000, which is why they are looked up
     * through codeIndex rather than by array position.
     */
    thinReserved(0),
    thinResponseRequested(1),
    thinResponse(2),

    thinCompressStream(3),
    thinCompressReset(0x84),

    thinServerResourceRequest(0x20109),
    thinServerResourceResponse(0x20110),

    thinControlVersion(0xA),
    thinControlPing(0xB),
    thinControlPong(0xC),
    thinControlActivate(0x8D),
    thinControlSetEnvironment(0x8E),
    thinControlSetAtom(0xF),
    thinControlSetTranslations(0x90),
    thinControlShowPrompt(0x91),
    thinControlSessionState(0x92),
    thinControlOpenUrl(0x93),
    thinControlNeedEnvironment(0x94),
    thinLEGACYControlReboot(0x95),
    thinLEGACYControlSetSpecialActions(0x96),
    thinLEGACYControlInvokeSpecialAction(0x97),
    thinLEGACYControlUpdateSpecialAction(0x98),
    thinControlPinYourself(0x99),
    thinControlQuitPending(0x1C),
    thinControlQuit(0x1D),

    thinChatSimple(0x1E),
    thinChatFormatted(0x9F),
    thinChatFlush(0x20),
    thinChatLink(0xA3),
    thinChatActivateLink(0xA4),
    thinChatDisableLink(0x25),
    thinChatIsTypingToMembers(0x26),
    thinChatMemberIsTyping(0x21),
    thinChatStatus(0x27),

    thinFileMkDir(0xA9),
    thinFileGetDir(0x2A),
    thinFileGetFile(0x2B),
    thinFilePutFile(0x2C),
    thinFileRemoveFile(0xAD),
    thinFileRenameFile(0xAE),
    thinFileTruncateFile(0xAF),

    thinScreenStartSharing(0xC8),
    thinScreenSharingStarted(0xC9),

    thinScreenGetUpdates(0x33),
    thinScreenUpdateV1(0x34),
    thinScreenUpdate(0x39),
    thinScreenUpdateFlush(0x35),
    thinScreenRequestFormatV1(0xB6),
    thinScreenRequestFormat(0x20154),
    thinScreenSetSize(0xB7),
    thinScreenUpdateCache(0x38),
    thinScreenCacheDelete(0x3A),
    thinScreenSelectMonitor(0xCA),
    thinScreenSetMonitors(0xCB),
    thinScreenSpecialAction(0xCC),
    thinScreenSetSpecialActions(0xCD),
    thinScreenReboot(0xCE),

    thinScreenPointerEvent(0x46),
    thinScreenPointerWheelEvent(0x48),
    thinScreenPointerImageChanged(0x50),
    thinScreenPointerCacheIds(0xD1),
    thinScreenPointerMoved(0x20182),

    thinScreenKeyboardEvent(0x47),

    thinScreenUpdateNstvRle(0x3B),

    thinScreenUpdateNSTVCopyRect(0x56),

    thinScreenOverlayChanged(0x20187),

    thinClipboardGetContents(0xBD),
    thinClipboardSetContents(0xBE),

    thinSysInfoGetCategories(0xDB),
    thinSysInfoGetData(0xDC),
    thinSysInfoPerformAction(0xDD),

    thinFormCreate(0xE5),
    thinFormSetValues(0xE6),
    thinFormGetValues(0xE7),
    thinFormSetErrors(0xE8),
    thinFormGetResponse(0xE9),
    thinFormDestroy(0xEA),

    thinCallbackCreate(0xef),
    thinCallbackDestroy(0xF0),

    thinRepLogin(0x100064),
    thinRepLoginResult(0x100066),
    thinRepLoginChallenge(0x120103),
    thinRepLogout(0x100068),

    thinRepPopupNotify(0x10006E),

    thinRepGenerateSupportSessionKey(0x100078),
    thinRepSupportSessionKeyGenerated(0x100079),

    thinRepGenerateSupportSessionKeyEmail(0x10007A),
    thinRepSupportSessionKeyEmailGenerated(0x10007B),

    thinRepSessionKeyTtlListRequest(0x100080),
    thinRepSessionKeyTtlListResponse(0x100081),

    thinRepShowOnPublicSite(0x100082),

    thinRepPublicSitesRequest(0x100087),
    thinRepPublicSitesResponse(0x100088),

    thinRepInvokeGUIElement(0x120137),
    thinRepScript(0x120138),

    thinRepGetNextSession(0x120239),

    thinRepAddQueue(0x1000C8),
    thinRepDeleteQueue(0x1000C9),
    thinRepAddSession(0x1000DC),
    thinRepDeleteSession(0x1000DD),
    thinRepJoinSession(0x1000E6),
    thinRepJoinedSession(0x1000E7),
    thinRepEndSession(0x1000F0),
    thinRepLeftSession(0x1000F1),
    thinRepAddMember(0x1000FA),
    thinRepRemoveMember(0x1000FC),
    thinRepMemberStateChanged(0x1000FE),
    thinRepSessionAssignmentAlertRequest(0x120260),
    thinRepSessionAssignmentAlertResponse(0x120261),
    thinRepElevateSessionLegacy(0x10012C),
    thinRepElevateSessionRequest(    0x10012D),
    thinRepTransferQueuesRequest(    0x100136),
    thinRepTransferQueuesResponse(0x100137),
    thinRepTransferSession(0x10013B),
    thinRepInviteRepsRequest(0x100140),
    thinRepInviteRepsResponse(0x100141),
    thinRepInviteRep(0x100145),
    thinRepKickMember(0x10014A),
    thinRepSessionCloseHelperInfo(0x100152),
    thinRepSessionActivateHelperInfo(0x100153),
    thinRepSessionPanicButtonPressed(0x100154),
    thinRepJumpGroupsRequest(0x100190),
    thinRepJumpGroupsResponse(0x100191),
    thinRepPinSession(0x10019A),
    thinRepPinSessionResponse(0x10019B),
    thinRepUnpinSession(0x1001A4),
    thinRepUnpinSessionResponse(0x1001A5),
    thinRepCallbackDeployInfoRequest(0x1001F4),
    thinRepCallbackInfoResponse(0x1001F5),
    thinRepCallbackDeploy(0x1001FE),
    thinRepCallbackUndeploy(0x100208),
    thinRepExternalRepInviteProfilesRequest(0x120151),
    thinRepExternalRepInviteProfilesResponse(0x120152),
    thinRepExternalRepGenerateInviteKey(0x120155),
    thinRepExternalRepInviteKeyGenerated(0x120156),

    thinRepJumpItemSearch(0x100258),
    thinRepJumpItemSearchError(0x100259),
    thinRepJumpItemSearchResults(0x100262),

    thinRepJumpItemStartSessionRequestV0(0x10026C),
    thinRepJumpItemStartSessionResponseV0(0x10026D),
    thinRepJumpItemStartSessionRequestV1(0x10026E),
    thinRepJumpItemStartSessionResponseV1(0x10026F),

    thinRepSessionNoteAdd(0x1002BC),
    thinRepSessionNotesRequest(0x1002C6),
    thinRepSessionNotesResponse(0x1002C7),
    thinRepSessionNotesClear(0x1002D0),

    thinRepSystemInfoRequest(0x100320),
    thinRepSystemInfoRefused(0x100321),
    thinRepSystemInfoReset(0x10032A),
    thinRepSystemInfoRefresh(0x100334),
    thinRepSystemInfoCategoryAdded(0x10033E),
    thinRepSystemInfoCategoryFlush(0x100348),
    thinRepSystemInfoCategoryData(0x100352),

    thinRepCredentialInjectionRequest(0x1003E8),
    thinRepWebBrowserControl(0x1003F2),

    thinRepDashboardTakeSession(0x120191),
    thinRepDashboardMonitorRep(0x120192),
    thinRepDashboardAddSession(0x120193),
    thinRepDashboardDeleteSession(0x120194),
    thinRepDeclineSession(0x120332),

    thinPacLoginSessionKey(0x1000065),
    thinPacLoginResult(0x100006E),
    thinPacLogout(0x100006F),
    thinPacAddMember(0x1000078),
    thinPacRemoveMember(0x1000079),
    thinPacOpenURL(0x100007D),
    thinPacShowPrompt(0x100007E),
    thinPacShowPromptResponse(0x100007F),

    thinWhiteboardBeginStroke(0x73),
    thinWhiteboardEndStroke(0x74),
    thinWhiteboardUndo(0x75),
    thinWhiteboardClear(0x76),
    thinWhiteboardDrawPoint(0x77),
    thinWhiteboardDrawLine(0x78),
    thinWhiteboardDrawRectangle(0x79),
    thinWhiteboardDrawEllipse(0x7A),
    thinWhiteboardDrawImage(0x7B),
    thinWhiteboardDrawErase(0x7C),
    thinWhiteboardBeginTooling(0x7D),
    thinWhiteboardEndTooling(0x7E),


    thinPromptingShowPrompt(0x2000065),
    thinPromptingShowPromptResponse(0x2000066),

    thinPromptingGetText(0x2000067),
    thinPromptingGetTextResponse(0x2000068),

    thinPromptingGetNumber(0x2000069),
    thinPromptingGetNumberResponse(0x200006A),

    thinPromptingGetTime(0x200006B),
    thinPromptingGetTimeResponse(0x200006C),

    thinPromptingGetDuration(0x200006D),
    thinPromptingGetDurationResponse(0x200006E),

    thinPromptingGetCredentials(0x200006F),
    thinPromptingGetCredentialsResponse(0x2000070),

    thinPromptingCancelPrompt(0x2000073),

    /**
     * Shares 0x93 with thinControlOpenUrl, which is declared first, so fromCode(0x93) yields
     * thinControlOpenUrl and never this constant; getCode here still returns 0x93, so both put the
     * same code on the wire.
     */
    thinPromptingOpenUrl(0x93),

    /**
     * Shares 0x10006E with thinRepPopupNotify, so fromCode(0x10006E) yields that earlier constant
     * and this one is reachable only by naming it; thinPacLoginResult's 0x100006E has one more
     * zero and is a separate key.
     */
    thinPromptingPopupNotify(0x10006E),

    // Shell data messages
    thinShellStart(0x200064),
    thinShellStop(0x200065),
    thinShellGetUpdates(0x200066),

    thinShellKeyboard(0x200067),
    thinShellSetTerminalSize(0x200068),
    thinShellSetScrollPosition(0x200069),

    thinShellStarted(0x20006A),
    thinShellStopped(0x20006B),

    thinShellUpdate(0x20006C),
    thinShellFlush(0x20006D),
    thinShellScrollPosition(0x20006E),
    thinShellTerminalSize(0x20006F),

    thinPinnedClientAuthentication(0x1100065),
    thinPinnedClientStatsUpdate(0x1100066),
    thinPinnedClientAuthenticationSuccess(0x1100067),
    thinPinnedClientAuthenticationFailure(0x1100068),
    thinPinnedClientUnpin(0x1100069),
    thinPinnedClientStartSession(0x110006A),
    thinPinnedClientRequestStatsUpdate(0x110006B),

    /**
     * The lone semicolon ends the constant list; new constants go above it, and their position
     * decides which one wins if a code is repeated.
     */
    ;


    private final int code;
    /**
     * Keyed by code and filled only by the static block; SparseArray keeps int keys unboxed and
     * finds them by binary search over its sorted keys.
     */
    private static final SparseArray<MessageType> codeIndex = new SparseArray<>();


    static {
        // The first constant declared for a code wins; later duplicates are not indexed.
        for (MessageType message : EnumSet.allOf(MessageType.class)) {
            // EnumSet.allOf iterates in declaration order, which makes the earlier constant the
            // one kept; indexOfKey is negative while a code has no entry yet.
            if (codeIndex.indexOfKey(message.code) < 0) {
                codeIndex.put(message.code, message);
            }
        }
    }

    /**
     * Enum constants are constructed before the static block runs, so every code is set by the
     * time the index is built.
     */
    MessageType(int code) {
        this.code = code;
    }

    /**
     * Returns null for a code no constant uses, e.g. fromCode(5), since SparseArray.get returns
     * null for a missing key; callers must handle that.
     */
    public static MessageType fromCode(int code) {
        return codeIndex.get(code);
    }

    /**
     * Returns the declared code even for a constant that lost its index slot, so
     * fromCode(getCode()) does not give back thinPromptingOpenUrl or thinPromptingPopupNotify.
     */
    public int getCode() {
        return code;
    }

}
