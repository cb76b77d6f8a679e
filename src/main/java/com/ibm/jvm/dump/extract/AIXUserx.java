/*
 * Decodes one AIX process-information record from a core dump into plain fields and can write them
 * out as a trace. The constructor takes the reader from the AIXCore and chooses the 32-bit or
 * 64-bit layout from the reader's word length. One of two populate methods then consumes the
 * record field by field from the reader's current position, skipping padding and regions it does
 * not decode. The two layouts order the fields differently and fill different subsets, so any
 * field a layout does not read keeps Java's default of zero. dump can then be called to print the
 * stored values, mostly in hexadecimal.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;

class AIXUserx {
	/**
	 * Only dump reads this mask, testing it against pi_flags2: for example pi_flags2 = 0x3 has bit
	 * 0 set, so dump reports a 64-bit process, while 0x2 reports a 32-bit one.
	 */
	private static final int S64BIT = 0x01; /* process is 64 bit process */

	long pi_pid;
	long pi_ppid;
	long pi_sid;
	long pi_pgrp;
	long pi_uid;
	long pi_suid;
	long pi_ttyp;
	long pi_ttyd;
	long pi_ttympx;
	long pi_nice;
	long pi_state;
	long pi_flags;
	long pi_flags2;
	long pi_thcount;
	long pi_cpu;
	long pi_pri;
	long pi_adspace;
	long pi_majflt;
	long pi_minflt;
	long pi_repage;
	long pi_size;
	long pi_r1;
	long pi_utime;
	long pi_r2;
	long pi_stime;
	long cr_ref;
	long cr_ruid;
	long cr_uid;
	long cr_suid;
	long cr_luid;
	long cr_acctid;
	long cr_gid;
	long cr_rgid;
	long cr_sgid;
	long cr_ngrps;
	long cr_caps;
	/**
	 * Fixed at 32 entries, and the 32-bit reader loops over this length, so changing the size
	 * changes how many values it consumes. The 64-bit reader never fills it.
	 */
	long un_groups[] = new long[32];
	long cr_mpriv[] = new long[2];
	long cr_ipriv[] = new long[2];
	long cr_epriv[] = new long[2];
	long cr_bpriv[] = new long[2];
	long cr_pag;
	long pi_ru_utime_sec;
	long pi_ru_utime_usec;
	long pi_ru_stime_sec;
	long pi_ru_stime_usec;
	long pi_ru_maxrss;
	long pi_ru_ixrss;
	long pi_ru_idrss;
	long pi_ru_isrss;
	long pi_ru_minflt;
	long pi_ru_majflt;
	long pi_ru_nswap;
	long pi_ru_inblock;
	long pi_ru_oublock;
	long pi_ru_msgsnd;
	long pi_ru_msgrcv;
	long pi_ru_nsignals;
	long pi_ru_nvcsw;
	long pi_ru_nivcsw;
	long pi_cru_utime_sec;
	long pi_cru_utime_usec;
	long pi_cru_stime_sec;
	long pi_cru_stime_usec;
	long pi_cru_maxrss;
	long pi_cru_ixrss;
	long pi_cru_idrss;
	long pi_cru_isrss;
	long pi_cru_minflt;
	long pi_cru_majflt;
	long pi_cru_nswap;
	long pi_cru_inblock;
	long pi_cru_oublock;
	long pi_cru_msgsnd;
	long pi_cru_msgrcv;
	long pi_cru_nsignals;
	long pi_cru_nvcsw;
	long pi_cru_nivcsw;
	long pi_ioch;
	long pi_irss;
	long pi_start;
	/**
	 * Sized by AIXCore.RLIM_NLIMITS; both readers loop over rlim_cur.length and index rlim_max
	 * with the same counter, so the two arrays must keep equal lengths.
	 */
	long rlim_cur[] = new long[AIXCore.RLIM_NLIMITS];
	long rlim_max[] = new long[AIXCore.RLIM_NLIMITS];
	long pi_cmask;
	long pi_cdir;
	long pi_rdir;
	long pi_maxofile;
	/**
	 * Holds the command name exactly as stored. Both readers read all 33 bytes, so the array
	 * length is part of the record layout.
	 */
	byte pi_comm[] = new byte[33];
	/**
	 * Only the 32-bit reader consumes these 7 bytes, right after pi_comm.
	 */
	byte pi_pad[] = new byte[7];
	long pi_drss;
	long pi_trss;
	long pi_dvm;
	long pi_prm;
	long pi_tsize;
	long pi_dsize;
	long pi_sdsize;
	/**
	 * The 32-bit reader fills pi_signal and pi_sigflags, and the 64-bit reader fills pi_signal64
	 * and pi_sigflags64; each pair stays zero under the other layout.
	 */
	long pi_signal[] = new long[AIXCore.NSIG];
	long pi_sigflags[] = new long[AIXCore.NSIG];
	long pi_signal64[] = new long[AIXCore.NSIG64];
	long pi_sigflags64[] = new long[AIXCore.NSIG64];
	long pi_ss64[] = new long[4];
	long pi_sig_loset;
	long pi_sig_highset;
	/**
	 * The 32-bit reader fills all eight entries, while the 64-bit reader sets only index 4.
	 */
	long pi_resvd[] = new long[8];
	/**
	 * Set only by the 64-bit reader and not printed by dump.
	 */
	long pi_chk_utime;
	long pi_chk_stime;

	/**
	 * Reads from wherever the core's reader currently stands, with no seek, so the caller must
	 * have positioned it at the start of the record; the reader is left just past the decoded
	 * bytes. An IOException from any read leaves the constructor without returning an object.
	 */
	AIXUserx(AIXCore core) throws IOException {
		DvFileReader reader = core.getReader();
		// A word size of 4 selects the 32-bit layout, and any other size selects the 64-bit one.
		if (reader.wordLength.size == 4) {
			populate32Bit(reader);
		} else {
			populate64Bit(reader);
		}
	}

	/**
	 * Every read advances the shared reader, so the order of these calls is the record layout
	 * itself. Moving, adding or dropping a single read shifts every later field onto the wrong
	 * bytes.
	 */
	private void populate32Bit(DvFileReader reader) throws IOException {
		pi_pid = reader.readWord();
		pi_ppid = reader.readWord();
		pi_sid = reader.readWord();
		pi_pgrp = reader.readWord();
		pi_uid = reader.readWord();
		pi_suid = reader.readWord();
		pi_ttyp = reader.readWord();
		pi_ttyd = reader.readWord();
		pi_ttympx = reader.readWord();
		pi_nice = reader.readWord();
		pi_state = reader.readWord();
		pi_flags = reader.readWord();
		pi_flags2 = reader.readWord();
		pi_thcount = reader.readWord();
		pi_cpu = reader.readWord();
		pi_pri = reader.readWord();
		pi_adspace = reader.readWord();
		// Skips four bytes between pi_adspace and pi_majflt without storing them.
		reader.readBytes(4);
		pi_majflt = reader.readLong();
		pi_minflt = reader.readLong();
		pi_repage = reader.readLong();
		pi_size = reader.readLong();
		pi_r1 = reader.readWord();
		pi_utime = reader.readWord();
		pi_r2 = reader.readWord();
		pi_stime = reader.readWord();
		cr_ref  = reader.readWord();
		cr_ruid  = reader.readWord();
		cr_uid  = reader.readWord();
		cr_suid = reader.readWord();
		cr_luid  = reader.readWord();
		cr_acctid = reader.readWord();
		cr_gid = reader.readWord();
		cr_rgid = reader.readWord();
		cr_sgid = reader.readWord();
		// cr_ngrps and cr_caps are read with readHalf rather than readWord, so both occupy
		// half-width slots in this layout.
		cr_ngrps = reader.readHalf();
		cr_caps = reader.readHalf();
		// Reads all 32 group entries no matter what cr_ngrps says, because the slots are always
		// present in the record.
		for (int i = 0; i < un_groups.length; i++)  un_groups[i] = reader.readWord();
		for (int i = 0; i < cr_mpriv.length; i++) cr_mpriv[i] = reader.readWord();
		for (int i = 0; i < cr_ipriv.length; i++) cr_ipriv[i] = reader.readWord();
		for (int i = 0; i < cr_epriv.length; i++) cr_epriv[i] = reader.readWord();
		for (int i = 0; i < cr_bpriv.length; i++) cr_bpriv[i] = reader.readWord();
		cr_pag = reader.readWord();
		// Skips four bytes after cr_pag before the resource-usage fields begin.
		reader.readBytes(4);
		pi_ru_utime_sec = reader.readWord();
		pi_ru_utime_usec = reader.readWord();
		pi_ru_stime_sec = reader.readWord();
		pi_ru_stime_usec = reader.readWord();
		pi_ru_maxrss = reader.readLong();
		pi_ru_ixrss = reader.readLong();
		pi_ru_idrss = reader.readLong();
		pi_ru_isrss = reader.readLong();
		pi_ru_minflt = reader.readLong();
		pi_ru_majflt = reader.readLong();
		pi_ru_nswap = reader.readLong();
		pi_ru_inblock = reader.readLong();
		pi_ru_oublock = reader.readLong();
		pi_ru_msgsnd = reader.readLong();
		pi_ru_msgrcv = reader.readLong();
		pi_ru_nsignals = reader.readLong();
		pi_ru_nvcsw = reader.readLong();
		pi_ru_nivcsw = reader.readLong();
		pi_cru_utime_sec = reader.readWord();
		pi_cru_utime_usec = reader.readWord();
		pi_cru_stime_sec = reader.readWord();
		pi_cru_stime_usec = reader.readWord();
		pi_cru_maxrss = reader.readLong();
		pi_cru_ixrss = reader.readLong();
		pi_cru_idrss = reader.readLong();
		pi_cru_isrss = reader.readLong();
		pi_cru_minflt = reader.readLong();
		pi_cru_majflt = reader.readLong();
		pi_cru_nswap = reader.readLong();
		pi_cru_inblock = reader.readLong();
		pi_cru_oublock = reader.readLong();
		pi_cru_msgsnd = reader.readLong();
		pi_cru_msgrcv = reader.readLong();
		pi_cru_nsignals = reader.readLong();
		pi_cru_nvcsw = reader.readLong();
		pi_cru_nivcsw = reader.readLong();
		pi_ioch = reader.readLong();
		pi_irss  = reader.readLong();
		pi_start = reader.readLong();
		// Limits are stored as interleaved pairs: index 0 reads rlim_cur[0] and then rlim_max[0],
		// and only then does index 1 read rlim_cur[1]. Reading all of one array first would
		// mismatch every value after the first.
		for (int i = 0; i < rlim_cur.length; i++)  {
			rlim_cur[i] = reader.readLong();
			rlim_max[i] = reader.readLong();
		}
		// The two bytes skipped after the half-width mask keep pi_cdir on the next word boundary.
		pi_cmask = reader.readHalf();
		reader.readBytes(2);
		pi_cdir = reader.readWord();
		pi_rdir = reader.readWord();
		pi_maxofile = reader.readWord();
		// Fills pi_comm and then pi_pad with exactly their array lengths, 33 and 7 bytes.
		reader.read(pi_comm);
		reader.read(pi_pad);
		pi_drss = reader.readLong();
		pi_trss = reader.readLong();
		pi_dvm = reader.readLong();
		pi_prm = reader.readLong();
		pi_tsize = reader.readLong();
		pi_dsize = reader.readLong();
		pi_sdsize = reader.readLong();
		// The signal values are read as longs, but their flags are then read one byte per signal
		// in a second pass, so all NSIG values precede all NSIG flags.
		for (int i = 0; i < AIXCore.NSIG; i++)  pi_signal[i] = reader.readLong();
		for (int i = 0; i < AIXCore.NSIG; i++)  pi_sigflags[i] = reader.readByte();
		pi_sig_loset = reader.readWord();
		pi_sig_highset = reader.readWord();
		// Skips 72 bytes that are not decoded before the reserved words.
		reader.read(new byte[72]);
		for (int i = 0; i < pi_resvd.length; i++)  pi_resvd[i] = reader.readWord();
	}

	/**
	 * Follows a different field order from the 32-bit reader, for example pi_maxofile, pi_cdir,
	 * pi_rdir, pi_cmask and pi_comm come before pi_adspace here. Credentials, groups, pi_r1,
	 * pi_r2, pi_signal, pi_sigflags and the signal sets are never read, so they stay zero.
	 */
	void populate64Bit(DvFileReader reader) throws IOException {
		pi_pid = reader.readWord();
		pi_ppid = reader.readWord();
		pi_sid = reader.readWord();
		pi_pgrp = reader.readWord();	
		pi_uid = reader.readWord();
		pi_suid = reader.readWord();
		pi_ttyp = reader.readWord();
		// Discards one word after pi_ttyp so that pi_ttyd is read as the next long.
		reader.readWord();
		pi_ttyd = reader.readLong();
		pi_ttympx = reader.readLong();
		pi_nice = reader.readWord();
		pi_state = reader.readWord();
		pi_flags = reader.readWord();
		pi_flags2 = reader.readWord();
		pi_thcount = reader.readWord();
		pi_cpu = reader.readWord();
		pi_pri = reader.readWord();
		// pi_maxofile sits here in this layout, among the scheduling fields, rather than after
		// pi_rdir.
		pi_maxofile = reader.readWord();
		pi_cdir = reader.readLong();
		pi_rdir = reader.readLong();
		// The half read after pi_cmask only pads the slot and is discarded.
		pi_cmask = reader.readHalf();
		reader.readHalf();
		// Reads the command name with no trailing pad bytes, unlike the 32-bit layout, so pi_pad
		// stays zero.
		reader.read(pi_comm);
		pi_adspace = reader.readLong();
		pi_majflt = reader.readLong();
		pi_minflt = reader.readLong();
		pi_repage = reader.readLong();
		pi_size = reader.readLong();
		pi_utime = reader.readLong();
		pi_stime = reader.readLong();
		// Discards a 1024-byte block between pi_stime and the resource-usage times without
		// decoding any of it.
		reader.read(new byte[1024]);
		pi_ru_utime_sec = reader.readLong();
		// The seconds of each time value are read as a long and the microseconds as a word, with
		// one word discarded after the microseconds, so each time value takes a long plus two
		// words.
		pi_ru_utime_usec = reader.readWord();
		reader.readWord();
		pi_ru_stime_sec = reader.readLong();
		pi_ru_stime_usec = reader.readWord();
		reader.readWord();
		pi_ru_maxrss = reader.readLong();
		pi_ru_ixrss = reader.readLong();
		pi_ru_idrss = reader.readLong();
		pi_ru_isrss = reader.readLong();
		pi_ru_minflt = reader.readLong();
		pi_ru_majflt = reader.readLong();
		pi_ru_nswap = reader.readLong();
		pi_ru_inblock = reader.readLong();
		pi_ru_oublock = reader.readLong();
		pi_ru_msgsnd = reader.readLong();
		pi_ru_msgrcv = reader.readLong();
		pi_ru_nsignals = reader.readLong();
		pi_ru_nvcsw = reader.readLong();
		pi_ru_nivcsw = reader.readLong();
		pi_cru_utime_sec = reader.readLong();
		pi_cru_utime_usec = reader.readWord();
		reader.readWord();
		pi_cru_stime_sec = reader.readLong();
		pi_cru_stime_usec = reader.readWord();
		reader.readWord();
		pi_cru_maxrss = reader.readLong();
		pi_cru_ixrss = reader.readLong();
		pi_cru_idrss = reader.readLong();
		pi_cru_isrss = reader.readLong();
		pi_cru_minflt = reader.readLong();
		pi_cru_majflt = reader.readLong();
		pi_cru_nswap = reader.readLong();
		pi_cru_inblock = reader.readLong();
		pi_cru_oublock = reader.readLong();
		pi_cru_msgsnd = reader.readLong();
		pi_cru_msgrcv = reader.readLong();
		pi_cru_nsignals = reader.readLong();
		pi_cru_nvcsw = reader.readLong();
		pi_cru_nivcsw = reader.readLong();
		pi_ioch = reader.readLong();
		pi_irss  = reader.readLong();
		pi_start = reader.readLong();
		for (int i = 0; i < rlim_cur.length; i++)  {
			rlim_cur[i] = reader.readLong();
			rlim_max[i] = reader.readLong();
		}
		pi_drss = reader.readLong();
		pi_trss = reader.readLong();
		pi_dvm = reader.readLong();
		pi_prm = reader.readLong();
		pi_tsize = reader.readLong();
		pi_dsize = reader.readLong();
		pi_sdsize = reader.readLong();
		// Both loops run to AIXCore.NSIG64 and fill the 64-bit signal arrays; here the flags are
		// words, whereas the 32-bit reader reads them as single bytes.
		for (int i = 0; i < AIXCore.NSIG64; i++)  pi_signal64[i] = reader.readLong();
		for (int i = 0; i < AIXCore.NSIG64; i++)  pi_sigflags64[i] = reader.readWord();
		// The bound 4 is the literal length of pi_ss64.
		for (int i = 0; i < 4; i++)  pi_ss64[i] = reader.readLong();
		// Discards 72 bytes before the two check times.
		reader.read(new byte[72]);
		pi_chk_utime = reader.readWord();
		pi_chk_stime = reader.readWord();
		// Only slot 4 of pi_resvd is filled; the other seven stay zero.
		pi_resvd[4] = reader.readWord();
	}

	/**
	 * Prints the stored fields in declaration order, mostly as "name = 0x" plus hex digits. It
	 * prints pi_signal and pi_sigflags but not the 64-bit signal arrays, so after a 64-bit read
	 * those lines, like the credential lines, show zero.
	 */
	void dump() {
		DvUtils.trace("pi_pid" + " = 0x" + Long.toHexString(pi_pid), 2, false);
		DvUtils.trace("pi_ppid" + " = 0x" + Long.toHexString(pi_ppid), 2, false);	
		DvUtils.trace("pi_sid" + " = 0x" + Long.toHexString(pi_sid), 2, false);	
		DvUtils.trace("pi_pgrp" + " = 0x" + Long.toHexString(pi_pgrp), 2, false);	
		DvUtils.trace("pi_uid" + " = 0x" + Long.toHexString(pi_uid), 2, false);	
		DvUtils.trace("pi_suid" + " = 0x" + Long.toHexString(pi_suid), 2, false);
		DvUtils.trace("pi_ttyp" + " = 0x" + Long.toHexString(pi_ttyp), 2, false);
		DvUtils.trace("pi_ttyd" + " = 0x" + Long.toHexString(pi_ttyd), 2, false);
		DvUtils.trace("pi_ttympx" + " = 0x" + Long.toHexString(pi_ttympx), 2, false);	
		DvUtils.trace("pi_nice" + " = 0x" + Long.toHexString(pi_nice), 2, false);
		DvUtils.trace("pi_state" + " = 0x" + Long.toHexString(pi_state), 2, false);	
		DvUtils.trace("pi_flags" + " = 0x" + Long.toHexString(pi_flags), 2, false);
		DvUtils.trace("pi_flags2" + " = 0x" + Long.toHexString(pi_flags2), 2, false);
		// Reports bitness from the record's own flag, not from the reader's word length used in
		// the constructor.
		if ((pi_flags2 & S64BIT) != 0) {
			DvUtils.trace("64-bit process", 2, false);
		} else {
			DvUtils.trace("32-bit process", 2, false);
		}
		DvUtils.trace("pi_thcount" + " = 0x" + Long.toHexString(pi_thcount), 2, false);	
		DvUtils.trace("pi_cpu" + " = 0x" + Long.toHexString(pi_cpu), 2, false);
		DvUtils.trace("pi_pri" + " = 0x" + Long.toHexString(pi_pri), 2, false);	
		DvUtils.trace("pi_adspace" + " = 0x" + Long.toHexString(pi_adspace), 2, false);
		DvUtils.trace("pi_majflt" + " = 0x" + Long.toHexString(pi_majflt), 2, false);
		DvUtils.trace("pi_minflt" + " = 0x" + Long.toHexString(pi_minflt), 2, false);
		DvUtils.trace("pi_repage" + " = 0x" + Long.toHexString(pi_repage), 2, false);
		DvUtils.trace("pi_size" + " = 0x" + Long.toHexString(pi_size), 2, false);
		DvUtils.trace("pi_r1" + " = 0x" + Long.toHexString(pi_r1), 2, false);	
		DvUtils.trace("pi_utime" + " = 0x" + Long.toHexString(pi_utime), 2, false);
		DvUtils.trace("pi_r2" + " = 0x" + Long.toHexString(pi_r2), 2, false);
		DvUtils.trace("pi_stime" + " = 0x" + Long.toHexString(pi_stime), 2, false);	
		// The credential fields from here through cr_pag are filled only by the 32-bit reader.
		DvUtils.trace("cr_ref = 0x" + Long.toHexString(cr_ref), 2, false);	
		DvUtils.trace("cr_ruid = 0x" + Long.toHexString(cr_ruid), 2, false);
		DvUtils.trace("cr_uid = 0x" + Long.toHexString(cr_uid), 2, false);
		DvUtils.trace("cr_suid = 0x" + Long.toHexString(cr_suid), 2, false);
		DvUtils.trace("cr_luid = 0x" + Long.toHexString(cr_luid), 2, false);
		DvUtils.trace("cr_acctid = 0x" + Long.toHexString(cr_acctid), 2, false);	
		DvUtils.trace("cr_gid = 0x" + Long.toHexString(cr_gid), 2, false);
		DvUtils.trace("cr_rgid = 0x" + Long.toHexString(cr_rgid), 2, false);
		DvUtils.trace("cr_sgid = 0x" + Long.toHexString(cr_sgid), 2, false);
		DvUtils.trace("cr_ngrps = 0x" + Long.toHexString(cr_ngrps), 2, false);	
		DvUtils.trace("cr_caps = 0x" + Long.toHexString(cr_caps), 2, false);	
		for (int i = 0; i < un_groups.length; i++) DvUtils.trace("un_groups[" + i + "] = 0x" + Long.toHexString(un_groups[i]), 2, false);
		for (int i = 0; i < cr_mpriv.length; i++) DvUtils.trace("cr_mpriv[" + i + "] = 0x" + Long.toHexString(cr_mpriv[i]), 2, false);
		for (int i = 0; i < cr_ipriv.length; i++) DvUtils.trace("cr_ipriv[" + i + "]= 0x" + Long.toHexString(cr_ipriv[i]), 2, false);
		for (int i = 0; i < cr_epriv.length; i++) DvUtils.trace("cr_epriv[" + i + "]= 0x" + Long.toHexString(cr_epriv[i]), 2, false);
		for (int i = 0; i < cr_bpriv.length; i++) DvUtils.trace("cr_bpriv[" + i + "]= 0x" + Long.toHexString(cr_bpriv[i]), 2, false);
		DvUtils.trace("cr_pag = 0x" + Long.toHexString(cr_pag), 2, false);
		DvUtils.trace("pi_ru_utime_sec = 0x" + Long.toHexString(pi_ru_utime_sec), 2, false);
		DvUtils.trace("pi_ru_utime_usec = 0x" + Long.toHexString(pi_ru_utime_usec), 2, false);	
		DvUtils.trace("pi_ru_stime_sec = 0x" + Long.toHexString(pi_ru_stime_sec), 2, false);
		DvUtils.trace("pi_ru_stime_usec = 0x" + Long.toHexString(pi_ru_stime_usec), 2, false);
		DvUtils.trace("pi_ru_maxrss = 0x" + Long.toHexString(pi_ru_maxrss), 2, false);
		DvUtils.trace("pi_ru_ixrss = 0x" + Long.toHexString(pi_ru_ixrss), 2, false);	
		DvUtils.trace("pi_ru_idrss = 0x" + Long.toHexString(pi_ru_idrss), 2, false);
		DvUtils.trace("pi_ru_isrss = 0x" + Long.toHexString(pi_ru_isrss), 2, false);	
		DvUtils.trace("pi_ru_minflt = 0x" + Long.toHexString(pi_ru_minflt), 2, false);
		DvUtils.trace("pi_ru_majflt = 0x" + Long.toHexString(pi_ru_majflt), 2, false);
		DvUtils.trace("pi_ru_nswap = 0x" + Long.toHexString(pi_ru_nswap), 2, false);
		DvUtils.trace("pi_ru_inblock = 0x" + Long.toHexString(pi_ru_inblock), 2, false);
		DvUtils.trace("pi_ru_oublock = 0x" + Long.toHexString(pi_ru_oublock), 2, false);	
		DvUtils.trace("pi_ru_msgsnd = 0x" + Long.toHexString(pi_ru_msgsnd), 2, false);
		DvUtils.trace("pi_ru_msgrcv = 0x" + Long.toHexString(pi_ru_msgrcv), 2, false);	
		DvUtils.trace("pi_ru_nsignals = 0x" + Long.toHexString(pi_ru_nsignals), 2, false);
		DvUtils.trace("pi_ru_nvcsw = 0x" + Long.toHexString(pi_ru_nvcsw), 2, false);
		DvUtils.trace("pi_ru_nivcsw = 0x" + Long.toHexString(pi_ru_nivcsw), 2, false);
		DvUtils.trace("pi_cru_utime_sec = 0x" + Long.toHexString(pi_cru_utime_sec), 2, false);
		DvUtils.trace("pi_cru_utime_usec = 0x" + Long.toHexString(pi_cru_utime_usec), 2, false);
		DvUtils.trace("pi_cru_stime_sec = 0x" + Long.toHexString(pi_cru_stime_sec), 2, false);
		DvUtils.trace("pi_cru_stime_usec = 0x" + Long.toHexString(pi_cru_stime_usec), 2, false);
		DvUtils.trace("pi_cru_maxrss = 0x" + Long.toHexString(pi_cru_maxrss), 2, false);
		DvUtils.trace("pi_cru_ixrss = 0x" + Long.toHexString(pi_cru_ixrss), 2, false);
		DvUtils.trace("pi_cru_idrss = 0x" + Long.toHexString(pi_cru_idrss), 2, false);
		DvUtils.trace("pi_cru_isrss = 0x" + Long.toHexString(pi_cru_isrss), 2, false);
		DvUtils.trace("pi_cru_minflt = 0x" + Long.toHexString(pi_cru_minflt), 2, false);
		DvUtils.trace("pi_cru_majflt = 0x" + Long.toHexString(pi_cru_majflt), 2, false);
		DvUtils.trace("pi_cru_nswap = 0x" + Long.toHexString(pi_cru_nswap), 2, false);
		DvUtils.trace("pi_cru_inblock = 0x" + Long.toHexString(pi_cru_inblock), 2, false);
		DvUtils.trace("pi_cru_oublock = 0x" + Long.toHexString(pi_cru_oublock), 2, false);
		DvUtils.trace("pi_cru_msgsnd = 0x" + Long.toHexString(pi_cru_msgsnd), 2, false);
		DvUtils.trace("pi_cru_msgrcv = 0x" + Long.toHexString(pi_cru_msgrcv), 2, false);
		DvUtils.trace("pi_cru_nsignals = 0x" + Long.toHexString(pi_cru_nsignals), 2, false);
		DvUtils.trace("pi_cru_nvcsw = 0x" + Long.toHexString(pi_cru_nvcsw), 2, false);
		DvUtils.trace("pi_cru_nivcsw = 0x" + Long.toHexString(pi_cru_nivcsw), 2, false);
		DvUtils.trace("pi_ioch = 0x" + Long.toHexString(pi_ioch), 2, false);
		DvUtils.trace("pi_irss = 0x" + Long.toHexString(pi_irss), 2, false);
		DvUtils.trace("pi_start = 0x" + Long.toHexString(pi_start), 2, false);
		// Limits are printed in decimal and hex because limit values are often easier to read in decimal.
		for (int i = 0; i < AIXCore.RLIM_NLIMITS; i++) {
			DvUtils.trace("rlim_cur[" + i + "] = " + Long.toString(rlim_cur[i]) + " 0x" + Long.toHexString(rlim_cur[i]), 2, false);
			DvUtils.trace("rlim_max[" + i + "] = " + Long.toString(rlim_max[i]) + " 0x" + Long.toHexString(rlim_max[i]), 2, false);
		}
		// The mask is printed in octal with a leading 0: a stored value of 0x12 prints as
		// "pi_cmask = 022".
		DvUtils.trace("pi_cmask = 0" + Long.toOctalString(pi_cmask), 2, false);
		DvUtils.trace("pi_cdir = 0x" + Long.toHexString(pi_cdir), 2, false);
		DvUtils.trace("pi_rdir = 0x" + Long.toHexString(pi_rdir), 2, false);	
		DvUtils.trace("pi_maxofile = 0x" + Long.toHexString(pi_maxofile), 2, false);	
		// Decodes all 33 bytes with the platform default charset, so any bytes after the name's
		// end are included in the output.
		DvUtils.trace("pi_comm = " + (new String(pi_comm)), 2, false);
		DvUtils.trace("pi_drss = 0x" + Long.toHexString(pi_drss), 2, false);
		DvUtils.trace("pi_trss = 0x" + Long.toHexString(pi_trss), 2, false);
		DvUtils.trace("pi_dvm = 0x" + Long.toHexString(pi_dvm), 2, false);	
		DvUtils.trace("pi_prm = 0x" + Long.toHexString(pi_prm), 2, false);	
		DvUtils.trace("pi_tsize = 0x" + Long.toHexString(pi_tsize), 2, false);
		DvUtils.trace("pi_dsize = 0x" + Long.toHexString(pi_dsize), 2, false);
		DvUtils.trace("pi_sdsize = 0x" + Long.toHexString(pi_sdsize), 2, false);	
		// Pairs each signal's value with its flags on adjacent lines, looping over AIXCore.NSIG
		// entries.
		for (int i = 0; i < AIXCore.NSIG; i++) {
			DvUtils.trace("pi_signal[" + i + "] = 0x" + Long.toHexString(pi_signal[i]), 2, false);
			DvUtils.trace("pi_sigflags[" + i + "] = 0x" + Long.toHexString(pi_sigflags[i]), 2, false);
		}
		DvUtils.trace("pi_sig_loset = 0x" + Long.toHexString(pi_sig_loset), 2, false);
		DvUtils.trace("pi_sig_highset = 0x" + Long.toHexString(pi_sig_highset), 2, false);
	}
}
