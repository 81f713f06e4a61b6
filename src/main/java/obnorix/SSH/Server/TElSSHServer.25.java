package obnorix.SSH.Server;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.system;
import obnorix.Base.SBBaseClasses;
import obnorix.Base.SBBufferUtils;
import obnorix.Base.SBDumper;
import obnorix.Base.SBStrUtils;
import obnorix.Base.SBUtils;
import obnorix.Base.TElBits;
import obnorix.Base.TElStringList;
import obnorix.Base.TSBDumperDetailLevel;
import obnorix.SSH.SBSSHUtils;
import obnorix.SSH.TElSSHClass;

public class TElSSHServer extends TElSSHClass
{
	protected boolean FAfterSendKexInit;
	protected boolean FKexInitSent;
	protected TSSHAuthBannerEvent FOnAuthBanner = new TSSHAuthBannerEvent();
	protected TElStringList FKeyboardRequests;
	protected TSBSSHBannerSendStage FBannerSendStage;

	protected final void ssh2SendUserauthInfoRequest(byte[] name, byte[] instruction, byte[] language, TElStringList requests, TElBits echoFlags)
	{
		byte[][] p = new byte[0][];
		system.fpc_initialize_array_dynarr(p, 0);
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			doDebug("Executing SSH2SendUserauthInfoRequest", 2);
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
			SBDumper.dumper().writeString(TSBDumperDetailLevel.ddlTrace,getInternalObjectID(),"SSH","SBSSHServer","TElSSHServer","SSH2SendUserauthInfoRequest","");
		if ((requests != null) && (requests.getCount() >= 1))
		{
			// Message type 60 goes in byte 5 and the payload starts at byte 6, so the length
			// passed below is the payload size plus one.
			FOutBuffer[5] = 60;
			// The first four slots hold name, instruction, language and the prompt count, and the
			// remaining slots hold one prompt each.
			p = (byte[][])system.fpc_setlength_dynarr_generic(p, new byte[requests.getCount() + 4][], false, true);
			p[0] = SBSSHUtils.writeString(name, false);
			p[1] = SBSSHUtils.writeString(instruction, false);
			p[2] = SBSSHUtils.writeString(language, false);
			p[3] = SBBufferUtils.getByteArrayFromDWordBE(requests.getCount());
			for (int stop = requests.getCount() - 1, index = 0; index <= stop; index ++)
			{
				byte[] t = encodeString(requests.getString(index));
				byte[] k = SBSSHUtils.writeString(t, false);
				// This reads one echo bit per prompt, so echoFlags must have at least
				// requests.getCount() bits.
				byte[] l = SBSSHUtils.writeBoolean(echoFlags.getBits(index));
				// The prompt and its echo flag are joined into m, and the separate pieces are
				// released afterwards.
				byte[] m = SBBufferUtils.sbConcatArrays(k, l);
				byte[][] kRef = new byte[1][];
				system.fpc_initialize_array_dynarr(kRef, 0);
				kRef[0] = k;
				SBUtils.releaseArray(kRef);
				k = kRef[0];
				byte[][] lRef = new byte[1][];
				system.fpc_initialize_array_dynarr(lRef, 0);
				lRef[0] = l;
				SBUtils.releaseArray(lRef);
				l = lRef[0];
				byte[][] tRef = new byte[1][];
				system.fpc_initialize_array_dynarr(tRef, 0);
				tRef[0] = t;
				SBUtils.releaseArray(tRef);
				t = tRef[0];
				p[index + 4] = m;
			}
			byte[] q = SBBufferUtils.sbConcatMultipleArrays(p);
			// The pieces are released only after q has been built from them.
			for (int stop = (p != null ? p.length : 0) - 1, index = 0; index <= stop; index ++)
			{
				byte[][] pRef = new byte[1][];
				system.fpc_initialize_array_dynarr(pRef, 0);
				pRef[0] = p[index];
				SBUtils.releaseArray(pRef);
				p[index] = pRef[0];
			}
			int sz = q != null ? q.length : 0;
			SBBufferUtils.sbMove(q, 0, FOutBuffer, 6, sz);
			ssh2SendOnTransportLayer(sz + 1);
		}
		else
			ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
	}

	protected final void ssh2ParseClientUserauthInfoResponse(byte[] buf, int offset)
	{
		String instruction = (""), name = ("");
		
		if ((SBDumper.dumper() != null) && (SBDumper.dumper().getLevel().fpcOrdinal() != 0))
		{
			doDebug("Executing SSH2ParseClientUserauthInfoResponse", 2);
			SBDumper.dumper().writeBinary(TSBDumperDetailLevel.ddlDebug,getInternalObjectID(),"SSH","SBSSHServer","TElSSHServer","SSH2ParseClientUserauthInfoResponse",buf,0,offset);
		}
		TElStringList responses = new TElStringList();
		try
		{
			// Byte 0 is the message type, and the response count follows it as a 4-byte length.
			int cnt = SBSSHUtils.readLength(buf, 1, offset);
			int i = 0;
			if (cnt >= 1)
			{
				int index = 0;
				do
				{
					try
					{
						String t = SBSSHUtils.readString(buf, 5 + i, offset);
						responses.add(t);
						String t1 = responses.getString(responses.getCount() - 1);
						// Moves i past this response's 4-byte length prefix and its text.
						i += 4 + ((t1 == null) ? 0 : t1.length());
					}
					catch (Exception e1)
					{
						// On a malformed response the connection is closed and the handler is
						// never called.
						if (SBBaseClasses.defaultExceptionHandler(e1,getInternalObjectID()))
							throw e1;
						else
						{
							doError(6);
							closeByError(2, "Invalid packet");
							return;
						}
					}
					index ++;
				}
				while (cnt > index);
			}
			TElStringList requests = new TElStringList();
			try
			{
				// The answered prompts are copied before FKeyboardRequests is cleared, so the
				// handler can fill it with the next round.
				requests.assign(FKeyboardRequests);
				TElBits echoFlags = new TElBits();
				try
				{
					FKeyboardRequests.clear();
					String[] fpcHelperTempVar0 = new String[1];
					system.fpc_initialize_array_unicodestring(fpcHelperTempVar0, 0);
					fpcHelperTempVar0[0] = name;
					String[] fpcHelperTempVar1 = new String[1];
					system.fpc_initialize_array_unicodestring(fpcHelperTempVar1, 0);
					fpcHelperTempVar1[0] = instruction;
					// name and instruction are passed as one-element arrays so the handler can
					// replace them.
					boolean done = doAuthKeyboardResponse(requests, responses, fpcHelperTempVar0, fpcHelperTempVar1, FKeyboardRequests, echoFlags);
					name = fpcHelperTempVar0[0];
					instruction = fpcHelperTempVar1[0];
					if (!done)
					{
						if (FKeyboardRequests.getCount() > 0)
						{
							// Prompts added without an echo flag are padded with false, because
							// each prompt needs one bit.
							int l = echoFlags.getSize();
							echoFlags.setSize(FKeyboardRequests.getCount());
							for (int index = l; index <= echoFlags.getSize() - 1; index ++)
								echoFlags.setBits(index, false);
							byte[] _t0 = SBStrUtils.strToUTF8(name);
							byte[] _t1 = SBStrUtils.strToUTF8(instruction);
							byte[] _t2 = SBUtils.emptyArray();
							ssh2SendUserauthInfoRequest(_t0,_t1,_t2, FKeyboardRequests, echoFlags);
						}
						else
						{
							FpcBaseProcVarType tmp0;
							// banner stage 2: banner is sent together with the failure reply
							if (((tmp0 = FOnAuthBanner).method.code != null) && (FBannerSendStage.fpcOrdinal() == 2))
								ssh2SendUserauthBanner();
							ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), false);
						}
					}
					else
					{
						if (!doFurtherAuthNeeded(FUserName))
						{
							ssh2SendUserauthSuccess();
							doOpenConnection();
							FKexInitSent = false;
							FAfterSendKexInit = false;
						}
						else
						{
							// This failure reply passes true, unlike the other failure replies.
							ssh2SendUserauthFailure(ssh2FormatSupportedAuthTypes(), true);
						}
					}
				}
				finally
				{
					Object[] echoFlagsRef = {echoFlags};
					SBUtils.freeAndNil(echoFlagsRef);
				}
			}
			finally
			{
				Object[] requestsRef = {requests};
				SBUtils.freeAndNil(requestsRef);
			}
		}
		finally
		{
			Object[] responsesRef = {responses};
			SBUtils.freeAndNil(responsesRef);
		}
	}
}

/* end TElSSHServer */
