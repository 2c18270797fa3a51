/*
 * Builds and manages a local directory in which a worker reproduces a build's files. When the
 * workspace is constructed, client paths for workspace roots, required files and declared outputs
 * are mapped once to local paths under a storage root. That fixed map drives both path lookup and
 * the rewriting of path strings in text. prepare fetches the input files through the communicator,
 * rewrites paths inside the listed resources, creates the output directories and then marks the
 * workspace prepared. Afterwards outputs can be sent back or cleaned, and a failed cleanOutputs
 * clears the prepared flag.
 */
package com.torronix.enterprise.testdistribution.worker;

import com.torronix.enterprise.testdistribution.agent.protocol.BuildCommunicator;
import com.torronix.enterprise.testdistribution.agent.protocol.FileRequest;
import com.torronix.enterprise.testdistribution.agent.protocol.WorkerProgressListener;
import com.torronix.enterprise.testdistribution.worker.obfuscated.files.FileDeleter;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.ClientPath;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.DeclaredOutputPath;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.RequiredFile;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkspaceRoot;
import com.torronix.enterprise.testdistribution.worker.obfuscated.protocol.WorkspaceSnapshot;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressFBWarnings(
    value = "SECPTI", justification = "User-defined paths are translated into an isolated workspace directory."
)
class WorkerWorkspace {

    private final Path storageRoot;

    private final WorkspaceSnapshot options;

    /**
     * An unmodifiable view whose keys are client path strings; every lookup and translation in
     * this class reads from it.
     */
    private final Map<String, Path> resolvedPaths;

    private final PathTranslator pathTranslator;

    /**
     * Set only after every step of prepare succeeds; an exception there leaves the previous value,
     * and a failed cleanOutputs sets it false.
     */
    private boolean prepared;

    WorkerWorkspace(Path storage, WorkspaceSnapshot options) {
        this.storageRoot = storage;
        this.options = options;

        // Construction fails with NullPointerException on an unrecognised system, because the
        // mappings need its separator.
        OperatingSystem os = targetOperatingSystem();
        this.resolvedPaths = new WorkspaceMappingBuilder(storage, options, os).buildMappings();
        this.pathTranslator = new PathTranslator(os);
    }

    public void prepare(BuildCommunicator communicator, WorkerProgressListener progressListener)
        throws InterruptedException, CancellationException {
        progressListener.onWorkerProgress(() -> "Transferring input files");
        // Inputs have to be on disk before processResources rewrites paths inside them.
        transferInputFiles(communicator);

        progressListener.onWorkerProgress(() -> "Preparing workspace");
        processResources();
        createOutputDirectories();
        prepared = true;
    }

    private static OperatingSystem targetOperatingSystem() {
        return Objects.requireNonNull(OperatingSystem.current(), "target operating system must be known");
    }

    /**
     * Requests all required input files from the build and waits for them to arrive.
     */
    private void transferInputFiles(BuildCommunicator communicator)
        throws InterruptedException, CancellationException {

        List<FileRequest> filesToRequest = options.getRequiredFiles()
            .stream()
            .map(this::toFileRequest)
            .collect(Collectors.toList());
        CompletableFuture<?> fileRequestFuture = communicator.requestFiles(filesToRequest);
        try {
            // Blocks until every requested file has arrived; a CancellationException from get
            // passes straight through, as declared.
            fileRequestFuture.get();
        } catch (InterruptedException e) {
            // cancel(false) stops the pending request without interrupting a thread that may be
            // running it, and the interrupt is then rethrown to the caller.
            fileRequestFuture.cancel(false);
            throw e;
        } catch (ExecutionException e) {
            // The original runtime failure is unwrapped for callers, while a checked cause is
            // wrapped in a plain RuntimeException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
    }

    private FileRequest toFileRequest(RequiredFile requiredFile) {
        // Each request carries the content hash value and its namespace, the directory flag, and
        // the local destination resolved from the client path.
        return FileRequest.create(
            requiredFile.getContentHash().value(),
            requiredFile.getContentHash().namespace(),
            requiredFile.isDirectory(),
            resolvePath(requiredFile.getClientPath().getPath())
        );
    }

    private void processResources() {
        ResourcePathRewriter substitutionProcessor = new ResourcePathRewriter(this::rewritePath);
        // Every processed resource path is resolved locally, and the files under it are rewritten
        // with their own declared charset; Charset.forName throws on an unknown name.
        options.getProcessedResourcePaths().forEach(it ->
            substitutionProcessor.processFiles(resolvePath(it.getPath()), Charset.forName(it.getCharset())));
    }

    private void createOutputDirectories() {
        options.getDeclaredOutputPaths().forEach(
            declaredOutputPath -> createOutputDirectory(declaredOutputPath, resolvePath(declaredOutputPath
                .getClientPath()
                .getPath()))
        );
    }

    private static void createOutputDirectory(DeclaredOutputPath declaredOutputPath, Path outputPath) {
        Path relevantOutputDirectory = declaredOutputPath.isDirectory() ? outputPath : outputPath.getParent();
        try {
            Files.createDirectories(relevantOutputDirectory);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create output directory " + relevantOutputDirectory, e);
        }
    }

    /**
     * Resolves the given client-side path to a local path.
     */
    public Path resolvePath(String clientPath) {
        // An exact key match returns the mapped path directly.
        Path mappedPath = resolvedPaths.get(clientPath);
        if (mappedPath != null) {
            return mappedPath;
        }
        // Otherwise the path text is translated against the mappings and parsed as a local path.
        return Paths.get(rewritePath(clientPath));
    }

    /**
     * Rewrites path strings in the given text to their counterparts in the local workspace.
     */
    public String rewritePath(String input) {
        return pathTranslator.translate(input, resolvedPaths);
    }

    /**
     * Resolves the working directory for execution on this worker.
     */
    public Path resolveWorkingDir(String originalWorkingDirectory) {
        Path workerWorkingDir = resolvePath(originalWorkingDirectory);
        // Resolution that returns identical text means no translation applied, e.g. "/home/u/proj"
        // coming back as "/home/u/proj"; the fallback under the storage root is not created here.
        if (workerWorkingDir.toString().equals(originalWorkingDirectory)) {
            // The path was not mapped into the workspace
            workerWorkingDir = storageRoot.resolve("fallbackWorkingDir");
        }
        return workerWorkingDir;
    }

    /**
     * Sends any generated output files back to the build, if required.
     */
    public void sendOutputFiles(BuildCommunicator communicator, WorkerProgressListener progressListener) {
        // Directory outputs nested in other outputs
        // Used to skip directory outputs that contain nothing but empty nested output directories
        Set<Path> nestedOutputDirectories = options.getDeclaredOutputPaths().stream()
            .filter(DeclaredOutputPath::isNested)
            .filter(DeclaredOutputPath::isDirectory)
            .map(it -> resolvePath(it.getClientPath().getPath()))
            .collect(Collectors.toSet());
        // Only top-level outputs are sent; nested outputs were mapped below their ancestor's local
        // path.
        options.getDeclaredOutputPaths().stream()
            .filter(it -> !it.isNested())
            .map(DeclaredOutputPath::getClientPath)
            .forEach(clientPath -> {
                Path outputPath = resolvePath(clientPath.getPath());
                if (hasOutput(outputPath, nestedOutputDirectories)) {
                    progressListener.onWorkerProgress(() -> "Transferring output file " + clientPath.getRelativePath());
                    // The client path string tells the build where the file belongs; the relative
                    // path appears only in the progress message.
                    communicator.sendFile(outputPath, clientPath.getPath());
                }
            });
    }

    private static boolean hasOutput(Path outputPath, Set<Path> nestedOutputDirectories) {
        // A missing path is no output, an existing file always counts, and a directory counts only
        // if it holds something besides empty nested output directories.
        return Files.exists(outputPath) && (!Files.isDirectory(outputPath) || hasUnnestedContent(outputPath,
            nestedOutputDirectories
        ));
    }

    private static boolean hasUnnestedContent(Path outputPath, Set<Path> nestedOutputDirectories) {
        try {
            try (Stream<Path> fileListing = Files.list(outputPath)) {
                return fileListing
                    .anyMatch(subPath -> !nestedOutputDirectories.contains(subPath) || hasUnnestedContent(
                        subPath,
                        nestedOutputDirectories
                    ));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Deletes non-nested output paths and re-creates the output directories.
     */
    void cleanOutputs() {
        try {
            // Only top-level outputs are deleted, and the nested ones lie below them locally;
            // every output directory, nested ones included, is then recreated.
            options.getDeclaredOutputPaths().stream()
                .filter(it -> !it.isNested())
                .map(it -> resolvePath(it.getClientPath().getPath()))
                .forEach(FileDeleter::deleteRecursively);
            createOutputDirectories();
        } catch (RuntimeException e) {
            // Any failure leaves the workspace flagged as unprepared until it is prepared again.
            prepared = false;
            throw e;
        }
    }

    /**
     * Indicates if prepare finished and no output cleanup has failed since.
     */
    boolean isPrepared() {
        return prepared;
    }

    /**
     * Indicates if the current workspace matches the provided options exactly.
     */
    boolean matchesOptions(WorkspaceSnapshot otherOptions) {
        // Depends entirely on WorkspaceSnapshot equality; any difference means the mappings built
        // here no longer match the request.
        return options.equals(otherOptions);
    }

    /**
     * Remove the entire workspace directory
     */
    public void cleanStorage() {
        // Removes inputs, outputs and orphan files alike; the in-memory mappings and prepared flag
        // are left as they are.
        FileDeleter.deleteRecursively(storageRoot);
    }

    Path getStorageRoot() {
        return storageRoot;
    }

    /**
     * Single-use helper that fills the mapping in three passes whose order matters: roots come
     * first so relative paths find their root, then required files, then declared outputs, and
     * putIfAbsent keeps the first mapping registered for a key.
     */
    private static final class WorkspaceMappingBuilder {

        private final Path storageRoot;

        private final WorkspaceSnapshot options;

        private final PathSeparator fileSeparator;

        /**
         * Local home for client paths that lie outside every workspace root.
         */
        private final Path orphanDirectory;

        private final Map<String, Path> workspaceRootPaths = new HashMap<>();

        /**
         * Every local path handed out so far, consulted to keep orphan file names distinct.
         */
        private final Set<Path> usedPaths = new HashSet<>();

        /**
         * Reverse lexicographic order puts longer keys before their prefixes, e.g. "/a/b" before
         * "/a".
         */
        private final SortedMap<String, Path> sortedMappings = new TreeMap<>(Comparator.reverseOrder());

        WorkspaceMappingBuilder(Path storage, WorkspaceSnapshot options, OperatingSystem targetOs) {
            this.storageRoot = storage;
            this.options = options;
            this.fileSeparator = targetOs.getFileSeparator();
            this.orphanDirectory = storage.resolve("orphan-files");
        }

        Map<String, Path> buildMappings() {
            mapWorkspaceRoots();
            mapRequiredFiles();
            mapDeclaredOutputs();
            return Collections.unmodifiableMap(sortedMappings);
        }

        private void mapWorkspaceRoots() {
            for (WorkspaceRoot workspaceRoot : options.getWorkspaceRoots()) {
                // The root itself is registered with an empty relative path and maps to
                // storage/<name>; a name such as ".." would escape storage and is rejected by
                // requireWithin.
                ClientPath workspaceClientRoot = ClientPath.create(workspaceRoot.getPath(),
                    "",
                    workspaceRoot.getName()
                );
                Path workspaceRootPath = requireWithin(storageRoot, storageRoot.resolve(workspaceRoot.getName()));
                workspaceRootPaths.put(workspaceRoot.getName(), workspaceRootPath);
                register(workspaceClientRoot, workspaceRootPath);
            }
        }

        private void mapRequiredFiles() {
            for (RequiredFile requiredFile : options.getRequiredFiles()) {
                mapClientPath(requiredFile.getClientPath());
            }
        }

        private void mapDeclaredOutputs() {
            options.getDeclaredOutputPaths().stream()
                .sorted(Comparator.comparing(it -> it.getClientPath().getPath()))
                .forEach(declaredOutputPath -> {
                    if (declaredOutputPath.isNested()) {
                        String ancestorPath = Objects.requireNonNull(declaredOutputPath.getAncestor())
                            .getClientPath()
                            .getPath();
                        // If the ancestor has no mapping, mappedAncestor is null and the resolve
                        // below throws NullPointerException.
                        Path mappedAncestor = sortedMappings.get(ancestorPath);
                        // The nested output goes under its ancestor's local path, using the
                        // relative path converted to the target separator, and must stay inside
                        // it.
                        Path mappedOutput = requireWithin(mappedAncestor, mappedAncestor
                            .resolve(fileSeparator.convertSeparators(Objects.requireNonNull(declaredOutputPath.getAncestorRelativePath()))));
                        register(declaredOutputPath.getClientPath(), mappedOutput);
                    } else {
                        mapClientPath(declaredOutputPath.getClientPath());
                    }
                });
        }

        private void mapClientPath(ClientPath clientPath) {
            register(clientPath, resolveMappedPath(clientPath));
        }

        private void register(ClientPath clientPath, Path mappedPath) {
            // putIfAbsent keeps the first local path for a client path, yet the new local path is
            // still recorded as used.
            sortedMappings.putIfAbsent(PathSeparator.stripTrailingSeparator(clientPath.getPath()), mappedPath);
            usedPaths.add(mappedPath);
        }

        private Path resolveMappedPath(ClientPath clientPath) {
            // A relative path means the file belongs to a workspace root, so it maps under that
            // root's local directory.
            if (clientPath.getRelativePath() != null) {
                Path workspaceRootPath = workspaceRootPaths.get(clientPath.getWorkspaceRootName());
                return requireWithin(workspaceRootPath, workspaceRootPath
                    .resolve(fileSeparator.convertSeparators(clientPath.getRelativePath())));
            } else {
                // Paths outside any workspace root get a unique name in the orphan directory
                String fileName = PathSeparator.baseName(clientPath.getPath());
                String candidateName = fileName;
                int index = 1;
                // Collisions append -1, -2 and so on: a second report.txt becomes report.txt-1,
                // and a third becomes report.txt-2.
                while (usedPaths.contains(orphanDirectory.resolve(candidateName))) {
                    candidateName = fileName + "-" + index++;
                }
                return requireWithin(orphanDirectory, orphanDirectory.resolve(candidateName));
            }
        }

        private static Path requireWithin(Path base, Path resolved) {
            // Compares normalized paths by name elements, so /s/ab is not within /s/a, and a/../..
            // escaping the base is rejected; normalize is purely textual and does not follow
            // links.
            if (!resolved.normalize().startsWith(base.normalize())) {
                throw new IllegalArgumentException("Path " + resolved + " is outside of " + base);
            }
            return resolved;
        }
    }
}
