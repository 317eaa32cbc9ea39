/*
 * Finds the regions a phone number belongs to. It picks a bundled raw resource from the number's
 * leading digits, then scans that resource's semicolon-separated number ranges.
 * searchRegionsByPhone splits off a one-digit country code after "+" (or assumes 7) and asks
 * getInputStreamByCountryCode for the matching resource. It then reads each line as start;end,
 * cuts both bounds to the number's length and keeps every line whose range contains the number.
 * Each hit becomes a Call whose region text comes from the inherited getProviderByLine. The cache
 * directory from the constructor is handed to SearchRegionCache, and this class keeps no state of
 * its own.
 */
package valnorex.android.phonecodeslib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import valnorex.android.phonecodeslib.model.Base;
import valnorex.android.phonecodeslib.model.Call;
import valnorex.android.phonesmscodes.R;

//Using local files
public class SearchRegionDisk extends SearchRegionCache implements SearchRegion {
	/**
	 * Constructor of class
	 * @param applicationCache Application's cache
	 */
	public SearchRegionDisk (File applicationCache) {
		// The cache directory goes straight to SearchRegionCache; nothing else is stored here.
		super(applicationCache);
	}
	/**
	 * Defines needed file by phone number
	 * @param countryCode Country code of a number
	 * @param phone Phone number without country code
	 * @param context Application context
	 * @return Defined InputStream or null if file do not found 
	 */
	@Override
	protected InputStream getInputStreamByCountryCode (String countryCode, String phone, Context context) {
		// At least three digits are needed, because the country-7 tree reads up to the third digit
		// with substring; only the 495 branch reads a fourth one, when there is one.
		if (phone == null || phone.length()<=2) return null;
		// searhPre starts as the first digit of phone. In the country-7 tree it is overwritten
		// level by level with the second, third and, under 495, fourth digit, so each nested test
		// reads one digit deeper. The other country branches only ever compare it as the first
		// digit.
		String searhPre = phone.substring(0,1); 
		// Country 7 is a digit tree with no fallback file. For example, "4951234567" goes 4, then
		// 9, then 5, then fourth digit 1, and opens codes74951. Any digit path without a branch,
		// such as a first digit of 5, drops out of the chain and reaches the final return null.
		if ("7".equals(countryCode)) {
			if (searhPre.equals("3")) {
				searhPre = phone.substring(1,2); 
				if (searhPre.equals("0")) {
						return context.getResources().openRawResource(R.raw.codes730);
					}else if (searhPre.equals("3")) {
						return context.getResources().openRawResource(R.raw.codes733);
					}else if (searhPre.equals("4")) {
						searhPre = phone.substring(2,3); 
						if (searhPre.equals("1")) {
							return context.getResources().openRawResource(R.raw.codes7341);
						}else if (searhPre.equals("2")) {
							return context.getResources().openRawResource(R.raw.codes7342);
						}else if (searhPre.equals("3")) {
							return context.getResources().openRawResource(R.raw.codes7343);
						}else if (searhPre.equals("5")) {
							return context.getResources().openRawResource(R.raw.codes7345);
						}else if (searhPre.equals("6")) {
							return context.getResources().openRawResource(R.raw.codes7346);
						}else if (searhPre.equals("7")) {
							return context.getResources().openRawResource(R.raw.codes7347);
						}else if (searhPre.equals("9")) {
							return context.getResources().openRawResource(R.raw.codes7349);
						}
					}else if (searhPre.equals("5")) {
						return context.getResources().openRawResource(R.raw.codes735);
					}else if (searhPre.equals("6")) {
						return context.getResources().openRawResource(R.raw.codes736);
					}else if (searhPre.equals("8")) {
						return context.getResources().openRawResource(R.raw.codes738);
					}else if (searhPre.equals("9")) {
						return context.getResources().openRawResource(R.raw.codes739);
					}
			}else if (searhPre.equals("4")) {
				searhPre = phone.substring(1,2); 
				if (searhPre.equals("0")) {
					return context.getResources().openRawResource(R.raw.codes740);
				}else if (searhPre.equals("1")) {
					return context.getResources().openRawResource(R.raw.codes741);
				}else if (searhPre.equals("2")) {
					return context.getResources().openRawResource(R.raw.codes742);
				}else if (searhPre.equals("7")) {
					return context.getResources().openRawResource(R.raw.codes747);
				}else if (searhPre.equals("8")) {
					return context.getResources().openRawResource(R.raw.codes748);
				}else if (searhPre.equals("9")) {
					searhPre = phone.substring(2,3); 
					if (searhPre.equals("1")) {
						return context.getResources().openRawResource(R.raw.codes7491);
					}else if (searhPre.equals("2")) {
						return context.getResources().openRawResource(R.raw.codes7492);
					}else if (searhPre.equals("3")) {
						return context.getResources().openRawResource(R.raw.codes7493);
					}else if (searhPre.equals("4")) {
						return context.getResources().openRawResource(R.raw.codes7494);
					}else if (searhPre.equals("5")) {
						// Only three digits are guaranteed by the entry check, so a missing fourth
						// digit becomes "". That matches no branch and ends in null, so "495"
						// alone finds no file.
						searhPre = phone.length() > 3 ? phone.substring(3,4) : ""; 
						if (searhPre.equals("0")) {
							return context.getResources().openRawResource(R.raw.codes74950);
						}else if (searhPre.equals("1")) {
							return context.getResources().openRawResource(R.raw.codes74951);
						}else if (searhPre.equals("2")) {
							return context.getResources().openRawResource(R.raw.codes74952);
						}else if (searhPre.equals("3")) {
							return context.getResources().openRawResource(R.raw.codes74953);	
						}else if (searhPre.equals("4")) {
							return context.getResources().openRawResource(R.raw.codes74954);
						}else if (searhPre.equals("5")) {
							return context.getResources().openRawResource(R.raw.codes74955);
						}else if (searhPre.equals("6")) {
							return context.getResources().openRawResource(R.raw.codes74956);
						}else if (searhPre.equals("7")) {
							return context.getResources().openRawResource(R.raw.codes74957);
						}else if (searhPre.equals("8")) {
							return context.getResources().openRawResource(R.raw.codes74958);
						}else if (searhPre.equals("9")) {
							return context.getResources().openRawResource(R.raw.codes74959);
						}		
					}else if (searhPre.equals("6")) {
						return context.getResources().openRawResource(R.raw.codes7496);
					}else if (searhPre.equals("8")) {
						return context.getResources().openRawResource(R.raw.codes7498);
					}else if (searhPre.equals("9")) {
						return context.getResources().openRawResource(R.raw.codes7499);
					}
				}
			}else if (searhPre.equals("8")) {
				searhPre = phone.substring(1,2); 
				if (searhPre.equals("0")) {
					return context.getResources().openRawResource(R.raw.codes780);
				}else 	if (searhPre.equals("1")) {
					searhPre = phone.substring(2,3); 
					if (searhPre.equals("1")) {
						return context.getResources().openRawResource(R.raw.codes7811);
					}else if (searhPre.equals("2")) {
						return context.getResources().openRawResource(R.raw.codes7812);
					}else if (searhPre.equals("3")) {
						return context.getResources().openRawResource(R.raw.codes7813);
					}else if (searhPre.equals("4")) {
						return context.getResources().openRawResource(R.raw.codes7814);
					}else if (searhPre.equals("5")) {
						return context.getResources().openRawResource(R.raw.codes7815);
					}else if (searhPre.equals("6")) {
						return context.getResources().openRawResource(R.raw.codes7816);
					}else if (searhPre.equals("7")) {
						return context.getResources().openRawResource(R.raw.codes7817);
					}else if (searhPre.equals("8")) {
						return context.getResources().openRawResource(R.raw.codes7818);
					}
				}else if (searhPre.equals("2")) {
					return context.getResources().openRawResource(R.raw.codes782);
				}else if (searhPre.equals("3")) {
					return context.getResources().openRawResource(R.raw.codes783);
				}else if (searhPre.equals("4")) {
					return context.getResources().openRawResource(R.raw.codes784);
				}else if (searhPre.equals("5")) {
					return context.getResources().openRawResource(R.raw.codes785);
				}else if (searhPre.equals("6")) {
					return context.getResources().openRawResource(R.raw.codes786);
				}else if (searhPre.equals("7")) {
					return context.getResources().openRawResource(R.raw.codes787);
				}
			}else if (searhPre.equals("7")) {
				return context.getResources().openRawResource(R.raw.codes77);
			}else if (searhPre.equals("9")) {
				searhPre = phone.substring(1,2);
				if (searhPre.equals("0")) {
					return context.getResources().openRawResource(R.raw.codes790);
				}else if (searhPre.equals("1")) {
					return context.getResources().openRawResource(R.raw.codes791);
				}else if (searhPre.equals("2")) {
					return context.getResources().openRawResource(R.raw.codes792);
				}else if (searhPre.equals("3")) {
					return context.getResources().openRawResource(R.raw.codes793);
				}else if (searhPre.equals("4")) {
					return context.getResources().openRawResource(R.raw.codes794);
				}else if (searhPre.equals("5")) {
					return context.getResources().openRawResource(R.raw.codes795);
				}else if (searhPre.equals("6")) {
					return context.getResources().openRawResource(R.raw.codes796);
				}else if (searhPre.equals("7")) {
					return context.getResources().openRawResource(R.raw.codes797);
				}else if (searhPre.equals("8")) {
					return context.getResources().openRawResource(R.raw.codes798);
				}else if (searhPre.equals("9")) {
					return context.getResources().openRawResource(R.raw.codes799);
				}
			}
		}else 
	if ("1".equals(countryCode)) {
		// Country 1 uses a single file whatever the remaining digits are.
		return context.getResources().openRawResource(R.raw.codes1);
	} else if ("2".equals(countryCode)) {
		// The null and length tests here always pass, because the method's first line already
		// returned for those cases. Only the "16" prefix decides: "16..." opens codes216 and
		// everything else opens codes2.
		if (phone==null || phone.length()<=2 || !phone.substring(0, 2).equals("16")) 
			return context.getResources().openRawResource(R.raw.codes2);
			else {
				return context.getResources().openRawResource(R.raw.codes216);
			}

	} else if ("3".equals(countryCode)) {
		// Two-digit prefixes are tested before the single first digits 0 and 9. A number like
		// "901" therefore opens codes39, while "58..." opens codes358. Anything unmatched falls
		// through to the general codes3 file below.
		if (phone!=null && phone.length()>2) {
			if (phone.substring(0, 2).equals("58")) {
				return context.getResources().openRawResource(R.raw.codes358);			
			}else if (phone.substring(0, 2).equals("70")) {
				return context.getResources().openRawResource(R.raw.codes370);			
			}else if (phone.substring(0, 2).equals("71")) {
				return context.getResources().openRawResource(R.raw.codes371);			
			}else if (phone.substring(0, 2).equals("72")) {
				return context.getResources().openRawResource(R.raw.codes372);			
			}else if (phone.substring(0, 2).equals("74")) {
				return context.getResources().openRawResource(R.raw.codes374);			
			}else if (phone.substring(0, 2).equals("75")) {
				return context.getResources().openRawResource(R.raw.codes375);			
			}else if (phone.substring(0, 2).equals("80")) {
				return context.getResources().openRawResource(R.raw.codes380);			
			}else if (searhPre.equals("0")) {
				return context.getResources().openRawResource(R.raw.codes30);
			}else if (searhPre.equals("9")) {
				return context.getResources().openRawResource(R.raw.codes39);
			}
		}
		return context.getResources().openRawResource(R.raw.codes3);			
	} else if ("4".equals(countryCode)) {
		// Country 4 has no general file. A first digit other than 4 or 6 leaves the chain and
		// returns null at the end of the method.
		if (phone!=null && phone.length()>2) {
			if (searhPre.equals("4")) {
				return context.getResources().openRawResource(R.raw.codes44);
			}else if (searhPre.equals("6")) {
				return context.getResources().openRawResource(R.raw.codes46);
			}
		}
	} else if ("6".equals(countryCode)) {
		// A first digit of 0 is checked before the "75" prefix. Every other start returns null,
		// since country 6 has no fallback.
		if (phone!=null && phone.length()>2) {
			if (searhPre.equals("0")) {
				return context.getResources().openRawResource(R.raw.codes60);
			}else if (phone.substring(0, 2).equals("75")) {
				return context.getResources().openRawResource(R.raw.codes675);
			}
		}
	} else if ("8".equals(countryCode)) {
		// This branch needs more than four digits, which is stricter than the entry check. A
		// three- or four-digit number starting with "80" therefore uses the general codes8 file
		// instead of codes880.
		if (phone!=null && phone.length()>4) {
			if (phone.substring(0, 2).equals("80")) {
				return context.getResources().openRawResource(R.raw.codes880);
			}
		}
		return context.getResources().openRawResource(R.raw.codes8);
	}  else if ("9".equals(countryCode)) {
		// First-digit tests for 0, 1, 2 and 8 run before the two-digit prefixes. A number starting
		// with 9 skips them: "921..." fails every single-digit test and opens codes992 on the "92"
		// prefix, while "81..." opens codes98. Unmatched numbers use codes9.
		if (phone!=null && phone.length()>2) {
			if (searhPre.equals("0")) {
				return context.getResources().openRawResource(R.raw.codes90);
			}else if (searhPre.equals("1")) {
				return context.getResources().openRawResource(R.raw.codes91);
			}else if (searhPre.equals("2")) {
				return context.getResources().openRawResource(R.raw.codes92);
			}else if (searhPre.equals("8")) {
				return context.getResources().openRawResource(R.raw.codes98);
			}else if (phone.substring(0, 2).equals("92")) {
				return context.getResources().openRawResource(R.raw.codes992);
			}else if (phone.substring(0, 2).equals("93")) {
				return context.getResources().openRawResource(R.raw.codes993);
			}else if (phone.substring(0, 2).equals("94")) {
				return context.getResources().openRawResource(R.raw.codes994);
			}else if (phone.substring(0, 2).equals("95")) {
				return context.getResources().openRawResource(R.raw.codes995);
			}else if (phone.substring(0, 2).equals("71")) {
				return context.getResources().openRawResource(R.raw.codes971);
			}else if (phone.substring(0, 2).equals("72")) {
				return context.getResources().openRawResource(R.raw.codes972);
			}else if (phone.substring(0, 2).equals("98")) {
				return context.getResources().openRawResource(R.raw.codes998);
			}
		}
		return context.getResources().openRawResource(R.raw.codes9);			
	}
	// Reached for country codes with no branch (0 and 5), for unmatched country 4 and 6 numbers,
	// and for country-7 digit paths that have no file.
	return null;

}
	/**
	 * Defines all regions that suit to <b>phone</b>
	 * @param phone Phone number to define
	 * @param context Application context
	 * @return List of regions that suit to <b>phone</b>
	 */
	@Override
	public List<Base> searchRegionsByPhone (String phone, Context context) {
		// Rejected or unmatched input returns this empty list. The only null result comes from a
		// read failure further down.
		List<Base> info = new ArrayList<Base>();
		InputStream is = null;
		// The length check counts the "+" and the country digit when present. "+712" passes here,
		// is reduced to "12" and is rejected by the second check below.
		if (phone==null || phone.length()<=3) return  info;
		String countryCode;
		// Only the one character after "+" is taken as the country code. A number without "+" is
		// treated as country 7 in full, so "4951234567" keeps all ten digits as phone.
		if (phone.substring(0, 1).equals("+")) {
			countryCode = phone.substring(1, 2);
			phone = phone.substring(2);
		}else {
			countryCode = "7";
		}
		// This second check applies to the digits left after the prefix is stripped. It matches
		// the three-digit minimum that getInputStreamByCountryCode also requires.
		if (phone.length()<3) return info;
		long lPhone = 0;
		try {
			// A non-numeric or over-long number only logs and leaves lPhone at 0. The file is still
			// opened and scanned against that value.
			lPhone = Long.parseLong(phone);
		}catch (NumberFormatException e) {
			// After this log entry lPhone stays 0, and the resource is still opened and scanned
			// against that value.
			Log.e("phone_codes", "error nfc "+phone);
		}
		is = getInputStreamByCountryCode(countryCode, phone, context);

		// A null stream means no resource covers the number, so the empty list is returned
		// unchanged.
		if (is != null) {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr);
			String line;
			try {
				while ((line = reader.readLine()) != null) {
					String[] ph = line.split(";");
					// Both bounds are cut to phone's length, so a partial number matches any range
					// sharing its prefix. For phone "4951" and the line "4951000000;4951999999",
					// both bounds become 4951 and 4951 ≤ 4951 ≤ 4951 gives a hit. Bounds shorter
					// than phone are skipped.
					if (ph[0].length()>=phone.length() && ph[1].length()>=phone.length()) {
						long leftPhone = Long.parseLong(ph[0].substring(0,phone.length()));
						long rightPhone = Long.parseLong(ph[1].substring(0,phone.length()));
						if (leftPhone<=lPhone && lPhone<=rightPhone) {
							Call call = new Call();
							// The stored number is the full, uncut range from the file, not the
							// shortened bounds used in the comparison.
							call.setPhNumber(ph[0]+"-"+ph[1]);
							// The whole split line is passed on, so the region text can come from
							// fields beyond the two bounds.
							call.setRegion(getProviderByLine(context,ph));
							info.add(call);
						}
					}
				}
			} catch (IOException e) {
				// A read failure discards any matches already collected and returns null instead
				// of a list. The finally block still closes the stream.
				return null;
			}finally {
				try {
					// Any exception raised while closing is swallowed, so the list or null chosen
					// above is still returned.
					if(is!=null) is.close();
				}catch (Exception e) {}
			}
		}
		// The list holds one Call per matching line in file order, and it can be empty.
		return info;
	}
}
