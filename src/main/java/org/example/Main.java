/*
 * Writes release metadata into the working directory from three environment variables. VERSION is
 * written to version.txt. CHANGELOG is stored in changelogs.json under the contents of
 * version.txt. HASHES makes each changelogs.json key get a hashes/<key>/hashes.txt listing SHA-256
 * sums of the files under hotfixes/<key>. The steps run in that order, so a changelog entry is
 * keyed by the version just written, and hashing sees the entry just added.
 */
package org.example;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class Main
{
	private static HashMap<String, String> placeholderEnv;

	public static void main(String[] args)
	{
		String version = getEnv("VERSION");
		String changelog = getEnv("CHANGELOG");
		String updateHashes = getEnv("HASHES");

		// The run is rejected only when all three variables are missing; any one of them is enough
		// to proceed.
		if(version == null && changelog == null && updateHashes == null)
			throw new IllegalArgumentException("VERSION and CHANGELOG can't both be null!");

		if (version != null)
		{
			try
			{
				Files.writeString(Path.of("version.txt"), version);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}

		if (changelog != null)
		{
			try
			{
				Path changelogsJsonFile = Path.of("changelogs.json");
				// Seeding "{}" means the parse below always yields an object to add to.
				if(!changelogsJsonFile.toFile().exists())
					Files.writeString(changelogsJsonFile, "{}");

				Gson gson = new GsonBuilder().setPrettyPrinting().create();
				String changelogJson = Files.readString(changelogsJsonFile);
				JsonObject changelogFile = gson.fromJson(changelogJson, JsonObject.class);
				JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("changelog", changelog);
				// If VERSION was not set, the key comes from whatever version.txt already holds.
				// An existing entry for the same version is replaced.
				changelogFile.add(readVersionTxt(), jsonObject);
				Files.writeString(changelogsJsonFile, gson.toJson(changelogFile));
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}

		System.out.println("New version is " + version);

		if(updateHashes != null)
		{
			try
			{
				Path configHotfixes = Path.of("hotfixes");
				Path hashesBaseDir = Path.of("hashes");
				Path changelogsJsonFile = Path.of("changelogs.json");
				if(changelogsJsonFile.toFile().exists())
				{
					Gson gson = new GsonBuilder().setPrettyPrinting().create();
					String changelogJson = Files.readString(changelogsJsonFile);
					JsonObject changelogFile = gson.fromJson(changelogJson, JsonObject.class);
					for(Map.Entry<String, JsonElement> entry : changelogFile.entrySet())
					{
						Path configPath = configHotfixes.resolve(entry.getKey());
						System.out.println(configPath);
						// Versions with no matching hotfixes directory get no hashes file.
						if(!configPath.toFile().isDirectory())
						{
							System.out.println(configPath + " isn't a directory");
							continue;
						}
						// The directory is passed twice so that nested files are made relative to
						// the version's top directory, not to their own subdirectory.
						StringBuilder hashes = generateHashes(configPath, configPath, hashesBaseDir, entry.getKey(), new StringBuilder());
						System.out.println("H: " + hashes);
						Path hashesDir = Path.of("hashes/" + entry.getKey());
						hashesDir.toFile().mkdirs();
						Files.writeString(hashesDir.resolve("hashes.txt"), hashes);
					}
				}
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	// Appends one "relative/path|sha256hex" line per file found under configPath, recursing into subdirectories
	private static StringBuilder generateHashes(Path originalConfigPath, Path configPath, Path hashesBaseDir, String key, StringBuilder contents)
	{
		System.out.println(originalConfigPath + ", " + configPath + ", " + hashesBaseDir);
		// listFiles gives no guaranteed order, so the line order of hashes.txt can differ between
		// runs.
		for(File file : configPath.toFile().listFiles())
		{
			if(file.isDirectory())
			{
				System.out.println(file + " is directory");
				generateHashes(originalConfigPath, file.toPath(), hashesBaseDir, key, contents);
			}
			else
			{
				// For example, hotfixes/1.2/a/b.txt relative to hotfixes/1.2 gives a/b.txt.
				Path relativePath = originalConfigPath.relativize(file.toPath());
				System.out.println(relativePath);
				byte[] hash;
				try
				{
					hash = DigestUtils.digest(DigestUtils.getSha256Digest(), file);
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
				// Signum 1 reads the digest as unsigned, and %064x pads to 64 hex digits, so
				// leading zero bytes still show as zeros.
				String checksum = String.format("%064x", new BigInteger(1, hash));
				System.out.println("appending " + relativePath + "|" + checksum + "\n");
				contents.append(relativePath + "|" + checksum + "\n");
			}
		}
		return contents;
	}

	private static String readVersionTxt()
	{
		try
		{
			return Files.readString(Path.of("version.txt"));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static String getEnv(String name)
	{
		// When the map is set, it fully replaces the real environment, including for missing
		// names.
		if(placeholderEnv != null)
			return placeholderEnv.get(name);
		return System.getenv(name);
	}
}
